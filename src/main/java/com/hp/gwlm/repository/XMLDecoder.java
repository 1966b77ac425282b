package com.hp.gwlm.repository;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Script;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads an XML-encoded GWLM configuration and constructs corresponding
 * Java objects.
 */
public class XMLDecoder {

	private Document doc;
	private XMLUtil xu;
	private Date    modDate;
	private Vector  pdVec =  new Vector();
	private Vector  wlVec =  new Vector();
	private Vector  rddVec = new Vector();
	private boolean parseError = false;

	/**
	 * Initialize the decoder.
	 *
	 * @param is is the stream containing XML-encoded GWLM
	 *   configuration data.
	 * @throws FactoryConfigurationError is a JAXP exception.
	 * @throws ParserConfigurationException is a JAXP exception.
	 * @throws SAXException is a JAXP exception.
	 * @throws IOException is a JAXP/SAX exception.
	 */
	public XMLDecoder(InputStream is)
	throws FactoryConfigurationError, ParserConfigurationException,
	SAXException, IOException {
		// Set the creation time of the decoder as the best estimate available
		// as to what the modification time of the config file might be.
		modDate = new Date();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Validate the document while parsing.
		factory.setValidating(true);
		// Do not resolve external general or parameter entities.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		// Errors are reported by our own handler, which records them in
		// parseError so they can be tested for explicitly below.
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new SimpleErrorHandler());
		doc = builder.parse(is);
		// Reject the document if the handler recorded an error
		if ( parseError ) {
			throw new SAXParseException(Utils.getMessageText(MessageKey.XM_DOC_ERR,null),null);
		}
		xu = new XMLUtil(doc);
	}

	/**
	 * Initialize the decoder.
	 *
	 * @param filename is the name of the file containing XML-encoded GWLM
	 *   configuration data.
	 * @throws FactoryConfigurationError is a JAXP exception.
	 * @throws ParserConfigurationException is a JAXP exception.
	 * @throws SAXException is a JAXP exception.
	 * @throws IOException is a JAXP/SAX exception.
	 * @throws FileNotFoundException if the named file cannot be accessed.
	 */
	public XMLDecoder(String filename)
	throws FactoryConfigurationError, ParserConfigurationException,
	SAXException, IOException, FileNotFoundException {
		this(new FileInputStream(filename));
	}
	
	/**
	 * Initialize the decoder.
	 *
	 * @param file is the file containing XML-encoded GWLM configuration data.
	 * @throws FactoryConfigurationError is a JAXP exception.
	 * @throws ParserConfigurationException is a JAXP exception.
	 * @throws SAXException is a JAXP exception.
	 * @throws IOException is a JAXP/SAX exception.
	 * @throws FileNotFoundException if the named file cannot be accessed.
	 */
	public XMLDecoder(File file)
	throws FactoryConfigurationError, ParserConfigurationException,
	SAXException, IOException, FileNotFoundException {
		this(new FileInputStream(file));
	}
	
	/**
	 * Creates GWLM Java objects by translating the XML-encoded file.
	 *
	 * @throws XMLConfigException if there is an XML configuration error.
	 * @return the complete config state
	 */
	public XMLConfigData readObject() throws XMLConfigException {
		PolicyDescriptor[]         parsedPds = parsePDs();
		Workload[]                 parsedWls = parseWLs();
		ResourceDomainDescriptor[] parsedRdds = parseRDDs();
		XMLConfigData cfg;
		cfg = new XMLConfigData(parsedPds,parsedWls,parsedRdds);
		// Now need to check that no 2 different workloads reference the same
		// workload reference.
		try {
			XMLConfigValid.wlRefsUnique(cfg);
		} catch (XMLConfigException xce) {
			throw xce;
		} catch (ConfigException ce ) {
			throw new XMLConfigException(ce);
		}
		return cfg;
	}

	/**
	 * Looks through a vector and finds a named PD
	 */
	public static PolicyDescriptor findPD(Vector vec, String name) {
		Iterator iter = vec.iterator();
		while ( iter.hasNext() ) {
			PolicyDescriptor pd = (PolicyDescriptor) iter.next();
			if ( name.equals(pd.getName()) ) {
				return pd;
			}
		}
		return null;
	}

	/**
	 * Looks through a vector and finds a named WL
	 */
	public static Workload findWL(Vector vec, String name) {
		Iterator iter = vec.iterator();
		while ( iter.hasNext() ) {
			Workload wl = (Workload) iter.next();
			if ( name.equals(wl.getName()) ) {
				return wl;
			}
		}
		return null;
	}

	/**
	 * Looks through a vector and finds a named RDD
	 */
	public static ResourceDomainDescriptor findRDD(Vector vec, String name) {
		Iterator iter = vec.iterator();
		while ( iter.hasNext() ) {
			ResourceDomainDescriptor rdd = (ResourceDomainDescriptor) iter.next();
			if ( name.equals(rdd.getName()) ) {
				return rdd;
			}
		}
		return null;
	}

	/**
	 * Looks up a named PD.
	 * Search proceeds first in a supplied vector (usually of those just
	 * decoded) then in the repository.
	 *
	 * @param vec is a vector of PolicyDescriptor Java objects gathered so
	 *   far.
	 * @param name is the name of the PolicyDescriptor to be retrieved.
	 * @return the PolicyDescriptor requested.
	 * @throws XMLConfigException if there is an XMLConfig error.
	 */
	public static PolicyDescriptor lookupPD(Vector vec, String name)
	throws XMLConfigException {
		PolicyDescriptor pd = findPD(vec,name);
			if ( null == pd ) {
			// Not in doc, is it a known PD ?
			try {
				pd = ConfigMediator.getPD(name);
			} catch ( ConfigException ce) {
				throw new XMLConfigException(ce);
			}
			if ( null == pd ) {
				// Reference is not defined in the XML documentation.
				throw new XMLConfigException(
					MessageKey.XM_PD_REF_UNDEF, new Object[]{name});
			}
		}
		return pd;
	}
	
	/**
	 * Looks up a named WL.
	 * Search proceeds first in a supplied vector (usually of those just
	 * decoded) then in the repository.
	 *
	 * @param vec is a vector of Workload Java objects gathered so far.
	 * @param name is the name of the Workload to be retrieved.
	 * @return the Workload requested.
	 * @throws XMLConfigException if there is an XMLConfig error.
	 */
	public static Workload lookupWL(Vector vec, String name)
	throws XMLConfigException  {
		Workload wl = findWL(vec,name);
		if ( null == wl ) {
			// Not in doc, is it a known workload ?
			try {
				wl = ConfigMediator.getWkld(name);
			} catch ( ConfigException ce ) {
				throw new XMLConfigException(ce);
			}
			if ( null == wl ) {
				// Reference is not defined in this XML file.
				throw new XMLConfigException(
					MessageKey.XM_WL_REF_UNDEF, new Object[]{name});
			}
		}
		return wl;
	}

	private PolicyDescriptor[] parsePDs() throws XMLConfigException {
		XMLPolicyMaker policyMaker = new XMLPolicyMaker(doc);
		Element root = doc.getDocumentElement();
		Element[] simpPDEles = xu.getChildrenByTagName(root,"policyDefinition");
		Element[] compPDEles = xu.getChildrenByTagName(root, "compositePolicyDefinition");
		Element[] pdEles = new Element[simpPDEles.length + compPDEles.length];
		System.arraycopy(simpPDEles,0,pdEles,0,simpPDEles.length);
		System.arraycopy(compPDEles,0,pdEles,simpPDEles.length,compPDEles.length);
		for ( int pdi=0 ; pdi<pdEles.length ; pdi++ ) {
			PolicyDescriptor pd;
			try {
				pd = policyMaker.buildPolicyDescriptor(pdEles[pdi],pdVec);
			} catch ( XMLConfigException xce ) {
				throw xce;
			} catch ( Exception e ) {
				// Wrap any other failure, naming the policy concerned.
				String pdName = pdEles[pdi].getAttribute("name");
				throw new XMLConfigException(MessageKey.XM_PD_FAIL,
						new Object[]{pdName},e);					
			}
			String pdName = pd.getName();
			if ( findPD(pdVec,pdName) != null ) {
				throw new XMLConfigException(
					MessageKey.XM_PD_MULTI_DEF, new Object[]{pdName});
			}
			long decodedID = -2L - (long)pdi;
			pd.assignID(decodedID);
			pdVec.add(pd);
		}
		return (PolicyDescriptor[] ) pdVec.toArray(new PolicyDescriptor[pdVec.size()]);
	}

	private Workload[] parseWLs() throws XMLConfigException {
		Element root = doc.getDocumentElement();
		Element[] wlEles = xu.getChildrenByTagName(root,"workloadDefinition");
		for ( int wli = 0 ; wli < wlEles.length ; wli++ ) {
			Element wlEle = wlEles[wli];
			String wlName = wlEle.getAttribute("name");
			wlEle.getAttribute("time");
			String reason = Utils.checkLegalIdentifier(wlName);
			if ( null != reason ) {
				throw new XMLConfigException(
					MessageKey.XM_ILLEGAL_NAME, new Object[]{"workload",reason});
			}
			if( null != findWL(wlVec,wlName) ) {
				throw new XMLConfigException(
					MessageKey.XM_WL_MULTI_DEF, new Object[]{wlName});
			}
			String[] users = xu.getElementValues(wlEle,"user");
			Element[] appEles = xu.getChildrenByTagName(wlEle,"application");
			Application[] apps = new Application[appEles.length];
			for ( int appi=0 ; appi< appEles.length; appi++ ) {
				apps[appi] = buildApplication(appEles[appi]);
			}
			Element[] scEles = xu.getChildrenByTagName(wlEle,"script");
			Script[] scripts = new Script[scEles.length];
			for ( int sci=0; sci<scEles.length; sci++ ) {
				scripts[sci] = buildScript(scEles[sci]);
			}			
			Workload wl = new Workload(wlName,users,apps,scripts);
			wl.assignID( -2L - (long) wli);
			Element[]policyRefs = xu.getChildrenByTagName(wlEle, "policyReference");
			int numPol = policyRefs.length;
			if( 0 < numPol) {
				PolicyDescriptor[] pds = new PolicyDescriptor[numPol];
				for ( int i=0; i<numPol; i++){
					String pdName = policyRefs[i].getAttribute("name");
					PolicyDescriptor pd = lookupPD(pdVec,pdName);
					assert pd != null;
					pds[i] = pd;
				}
				wl.attachPolicy(pds);
			}
			wlVec.add(wl);
		}
		return (Workload[]) wlVec.toArray(new Workload[wlVec.size()]);
	}

	private ResourceDomainDescriptor[] parseRDDs() throws XMLConfigException {
		Element root = doc.getDocumentElement();
		Element[] rddEles = xu.getChildrenByTagName(root,"sharedResourceDomain");
		for ( int rddi=0 ; rddi<rddEles.length ; rddi++ ) {
			Element rddEle = rddEles[rddi];
			String rddName = rddEle.getAttribute("name");
			String rddMode = rddEle.getAttribute("mode");
			String rddTicapMode = rddEle.getAttribute("ticapMode");
			String rddTime = rddEle.getAttribute("time");
			String rddIntr = null;
			if (rddEle.hasAttribute("interval")) {
				rddIntr = rddEle.getAttribute("interval");
			}
			String reason = Utils.checkLegalIdentifier(rddName);
			if ( null != reason ) {
				throw new XMLConfigException(
					MessageKey.XM_ILLEGAL_NAME, new Object[]{"shared resource domain",reason});
			}
			if ( null != findRDD(rddVec,rddName) ) {
				throw new XMLConfigException(
					MessageKey.XM_RD_MULTI_DEF, new Object[]{rddName});
			}
			// Work out the RDD descriptor "time" value. If it is
			// missing or malformed then default to the decoder creation time.
			long time;
			try {
				time = Long.parseLong(rddTime);
			} catch (NumberFormatException nfe) {
				time = modDate.getTime();
			}

			Element[] cdEles = xu.getChildrenByTagName(rddEle,"compartment");
			Set cdSet = new LinkedHashSet();
			for ( int cdi=0; cdi<cdEles.length; cdi++ ) {
				ContainerDescriptor cd = buildContainerDescriptor(cdEles[cdi],time);
				if ( !cdSet.add(cd) ) {
					throw new XMLConfigException(
						MessageKey.XM_DUP_CID, new Object[]{new Long(cd.getID())});
				}
			}
			ContainerDescriptor[] cds =
				(ContainerDescriptor[]) cdSet.toArray(new ContainerDescriptor[cdSet.size()]);
			ResourceDomainDescriptor rdd =
				new ResourceDomainDescriptor( -2L - rddi,rddName,rddMode,rddTicapMode,false, time);
			// Attach the compartments declared.
			rdd = new ResourceDomainDescriptor( rdd, cds, time );
			try {
			if (rddIntr != null ) {
				long intr = Long.parseLong(rddIntr);
				rdd.setInterval(intr*1000L);
			}
			} catch (NumberFormatException nfe) {
				throw new XMLConfigException(
						MessageKey.XM_INVALID_INTERVAL, new Object[] {rddIntr, rddName});
			} catch (IllegalArgumentException iae) {
				throw new XMLConfigException(
						MessageKey.XM_ILLEGAL_ARGUMENT, new Object[] {iae.getMessage()});
			}
			rddVec.add(rdd);
		}
		return (ResourceDomainDescriptor[] )rddVec.toArray(new ResourceDomainDescriptor[rddVec.size()]);
	}

	private ContainerDescriptor buildContainerDescriptor(Element ele, long time)
	throws XMLConfigException {
		String name = ele.getAttribute("name").trim();
		String id = ele.getAttribute("id").trim();
		String type = ele.getAttribute("type").trim();
		String icapSupported = null;
		String ticapSupported = null;
		if(ele.hasAttribute("icap")){
		    icapSupported = ele.getAttribute("icap").trim();
		    if(ele.hasAttribute("ticap")){
		    	ticapSupported = ele.getAttribute("ticap").trim();
		    }
		}
		long cdId;
		try {
			 cdId = Long.parseLong(id);
		 } catch (NumberFormatException nfe) {
			throw new XMLConfigException(
				MessageKey.XM_INVALID_ID, new Object[] {id}, nfe);
		 }
		BasicResource minimum,size,maximum;
		XMLUtil.BasicResources resrc = xu.new BasicResources(ele);
		minimum = resrc.getMinimum();
		if ( null == minimum ) {
			minimum = new BasicResource();
		}
		size = resrc.getSize();
		if (size == null) {
			size = new BasicResource(minimum);
		}
		maximum = resrc.getMaximum();
		if ( null == maximum ) {
			maximum = new BasicResource(size);
		}
		String hostName = xu.getElementValue(ele,"hostName");
		String nativeId = xu.getElementValue(ele,"nativeId");
		String parentId = xu.getElementValue(ele,"parentId");
		if ( null == hostName || 0 == hostName.length() ) {
			throw new XMLConfigException(MessageKey.XM_VAL_REQD, new Object[]{"<hostName>"});
		}
		if ( null == parentId || 0 == parentId.length() ) {
			throw new XMLConfigException(MessageKey.XM_VAL_REQD, new Object[]{"<parentId>"});
		}
		ContainerDescriptor cd = new ContainerDescriptor(
				minimum,
				maximum,
				size,
				new BasicResource(),
				cdId,
				name,
				hostName,
				type,
				nativeId,
				time,
				parentId,
				false,
				null);
	    if(icapSupported != null){
	    	cd.setIcapSupported(icapSupported.equals("Supported"));
	    	if(ticapSupported != null){
	    		cd.setTicapSupported(ticapSupported.equals("Supported"));
	    	}
	    }

		// Exactly one workload reference is required.
		Element[] wkldRefs = xu.getChildrenByTagName(ele,"workloadReference");
		int numWkld = wkldRefs.length;
		if ( numWkld == 1 ) {
			String wlName = wkldRefs[0].getAttribute("name");
			// Look up the referenced workload.
			Workload wl = lookupWL(wlVec,wlName);
			assert wl != null;
			cd.link(wl);
		} else if ( numWkld > 1 ) {
			// Exactly one workload reference must be declared.
			throw new XMLConfigException(MessageKey.XM_WL_MAX_ONE,null);
		} else if ( numWkld == 0) {
			// There must be a workload.
			throw new XMLConfigException(MessageKey.XM_WL_REQD,null);
		}
		return cd;
	}
	
	private Application buildApplication(Element ele) throws XMLConfigException {
		String path= xu.getElementValue(ele,"path");
		String[] alts = xu.getElementValues(ele,"alternateName");
		try {
			return new Application(path,alts);
		} catch (GwlmException ge) {
			throw new XMLConfigException(ge);
		}
	}
	
	private Script buildScript(Element ele) {
		Script sc = new Script(xu.getLeafValue(ele));
		if(ele.hasAttribute("isAppMap")) {
		    String isAppMap = ele.getAttribute("isAppMap");
		    if(isAppMap.equals("true"))
		        sc.setIsApplicationMap();
		}
		return sc;	
	}	

	/** Error handler interface for XML parsing */
	private class SimpleErrorHandler implements ErrorHandler {
		private void write(String pre, SAXParseException sxpe) {
			String msg;
			if ( sxpe.getColumnNumber() == -1) {
				msg = Utils.getMessageText(MessageKey.XM_ERR_L,
					new Object[]{
						pre,
						String.valueOf(sxpe.getLineNumber()),
						sxpe.getMessage()
					});
			} else {
				msg = Utils.getMessageText(MessageKey.XM_ERR_LC,
					new Object[]{
						pre,
						String.valueOf(sxpe.getLineNumber()),
						String.valueOf(sxpe.getColumnNumber()),
						sxpe.getMessage()
					});
			}
			System.err.println(msg);
		}
		
		public void error(SAXParseException e) throws SAXParseException {
			String pfx = Utils.getMessageText(MessageKey.ERROR,null);
			write(pfx, e);
			// Mark that there was a parse error
			XMLDecoder.this.parseError = true;
		}

		public void fatalError(SAXParseException e) throws SAXParseException {
			String pfx = Utils.getMessageText(MessageKey.FATAL_ERROR,null);
			write(pfx, e);
			// Re-throw to stop validation.
			throw e;
		}

		public void warning(SAXParseException e) throws SAXParseException {
			String pfx = Utils.getMessageText(MessageKey.WARNING,null);
			write(pfx, e);
			// Do not stop validation
		}

	}


}
