/*
 * Serializes an XMLConfigData into an XML document and writes it to the stream held by the
 * encoder. writeObject builds one DOM tree under a "dataStore" root. It adds policies, workloads
 * and resource domains in that order, using private build methods that all create nodes in the
 * shared document. The workload array is handed down to the domain and compartment builders so
 * each compartment can refer to its workload by name. Finally a JAXP Transformer writes the tree
 * with a DOCTYPE, UTF-8 encoding and indentation, then closes the stream.
 */
package com.hp.gwlm.repository;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Script;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLEncoder {
    /**
     * The system identifier written into the output's DOCTYPE is a file: reference under the
     * directory from Utils.getGwlmOpt(). It is computed once, when the class loads.
     */
    public static final String DOCTYPE_SYSTEM = "file:" + Utils.getGwlmOpt() + "/dtd/config.dtd";
    static final String ENCODING = "UTF-8";
    /**
     * Used both as the factory's "indent-number" attribute and as the Apache "indent-amount"
     * output property, so whichever one the transformer honours gets the same width.
     */
    static final int INDENT_AMOUNT = 4; 
    /**
     * The one DOM document every build method creates elements in. writeObject gives it its single
     * root element.
     */
    private Document doc;
    private OutputStream os;

    /**
     * The stream is kept for writeObject, which closes it. Validating only affects parsing, so the
     * new empty document is unaffected.
     */
    public XMLEncoder(OutputStream os) throws FactoryConfigurationError, ParserConfigurationException {
        this.os = os;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        doc  = builder.newDocument();
    }

    /**
     * The file is opened here, so a bad path fails at construction rather than at write time.
     */
    public XMLEncoder(String filename) throws FactoryConfigurationError, ParserConfigurationException, FileNotFoundException {
        this(new FileOutputStream(filename));
    }

    public XMLEncoder(File file) throws FactoryConfigurationError, ParserConfigurationException, FileNotFoundException {
        this(new FileOutputStream(file));
    }

    /**
     * Call at most once per encoder: a second call would try to append a second document element,
     * which DOM rejects, and the stream is already closed. Null arrays from defs are skipped.
     */
    public void writeObject(XMLConfigData defs) throws IOException, TransformerException {
        Element root = doc.createElement("dataStore");
        doc.appendChild(root);
        // The order of these blocks fixes the element order in the output: simple policies,
        // composite policies, workloads, then domains.
        PolicyDescriptor [] pds = defs.getSimplePDs();
        if(pds != null) {
            for(int i = 0; i < pds.length; i++) {
                Element pdEle = buildPdElement(pds[i]);
                root.appendChild(pdEle);
            }
        }
        pds = defs.getCompositePDs();
        if(pds != null) {
            for(int i = 0; i < pds.length; i++) {
                Element pdEle = buildPdElement(pds[i]);
                root.appendChild(pdEle);
            }
        }
        Workload [] wls = defs.getWLs();
        if(wls != null) {
            for(int i = 0; i < wls.length; i++) {
                Element wlEle = buildWlElement(wls[i]);
                root.appendChild(wlEle);
            }
        }
        ResourceDomainDescriptor [] rdds = defs.getRDDs();
        if(rdds != null) {
            for(int i = 0; i < rdds.length; i++) {
                // wls may be null here; the compartment builder tolerates that.
                Element rddEle = buildRddElement(rdds[i], wls);
                root.appendChild(rddEle);
            }
        }
        // Merges adjacent text nodes before serializing.
        doc.normalize();
        TransformerFactory factory = TransformerFactory.newInstance();
        try {
            // Not every TransformerFactory accepts this attribute; one that rejects it throws
            // IllegalArgumentException, which is ignored so output still gets written with the
            // transformer's default indent.
            factory.setAttribute("indent-number", new Integer(INDENT_AMOUNT));
        }
        catch(IllegalArgumentException e) {
            // doesn't support
        }
        Transformer xfr = factory.newTransformer();
        xfr.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, DOCTYPE_SYSTEM);
        xfr.setOutputProperty(OutputKeys.ENCODING, ENCODING);
        xfr.setOutputProperty(OutputKeys.INDENT, "yes");
        xfr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(INDENT_AMOUNT));
        // The writer uses the same encoding the output declares, so the bytes match the XML
        // declaration. Closing it also closes os.
        Writer writer = new OutputStreamWriter(os, ENCODING);
        xfr.transform(new DOMSource(doc), new StreamResult(writer));
        writer.flush();
        writer.close();
    }

    /**
     * A new XMLPolicyMaker is bound to the shared doc for each policy, so its element can be
     * appended to the root.
     */
    private Element buildPdElement(PolicyDescriptor pd) {
        XMLPolicyMaker policyMaker = new XMLPolicyMaker(doc);
        Element ele = policyMaker.buildPolicyElement(pd);
        return ele;
    }

    /**
     * Children appear in order: users, scripts, applications, policy references. Each array is
     * read through length directly, so none may be null; an empty array simply adds no children.
     */
    private Element buildWlElement(Workload wl) {
        XMLUtil xu = new XMLUtil(doc);
        Element wlEle = doc.createElement("workloadDefinition");
        wlEle.setAttribute("name", wl.getName());
        String [] users = wl.getUsers();
        for(int i = 0; i < users.length; i++) {
            wlEle.appendChild(xu.buildTextLeaf("user", users[i]));
        }
        Script [] scripts = wl.getScripts();
        for(int i = 0; i < scripts.length; i++) {
            Element scEle = xu.buildTextLeaf("script", scripts[i].getScript());
            // The attribute is present only on application-map scripts; other scripts carry none.
            if(scripts[i].isApplicationMap()) {
                scEle.setAttribute("isAppMap", "true");
            }
            wlEle.appendChild(scEle);
        }
        Application [] apps = wl.getApplications();
        for(int i = 0; i < apps.length; i++) {
            wlEle.appendChild(buildAppElement(apps[i]));
        }
        PolicyDescriptor [] pds = wl.getPolicyDescriptors();
        for(int i = 0; i < pds.length; i++) {
            // Only the policy name is written here; full policy definitions are emitted at top
            // level by writeObject.
            Element polRefEle = doc.createElement("policyReference");
            polRefEle.setAttribute("name", pds[i].getName());
            wlEle.appendChild(polRefEle);
        }
        return(wlEle); 
    }

    private Element buildRddElement(ResourceDomainDescriptor rdd, Workload [] wls) {
        ContainerDescriptor [] cds = rdd.getContainerDescriptors();
        Element rddEle = doc.createElement("sharedResourceDomain");
        rddEle.setAttribute("name", rdd.getName());
        rddEle.setAttribute("mode", rdd.getMode());
        rddEle.setAttribute("ticapMode", rdd.getTicapMode());
        rddEle.setAttribute("time", Long.toString(rdd.getTimeStamp()));
        // The interval is written only when positive, divided by 1000 with integer truncation:
        // 90500 becomes "90" and 999 would become "0".
        if(rdd.getInterval() > 0) {
            rddEle.setAttribute("interval", Long.toString(rdd.getInterval()/1000));
        }
        // Each compartment becomes a child element; cds must be non-null.
        for(int i = 0; i < cds.length; i++) {
            Element cdEle = buildCdElement(cds[i], wls);
            rddEle.appendChild(cdEle);
        }
        return rddEle;
    }
    private Element buildCdElement(ContainerDescriptor cd, Workload [] wls) {
        XMLUtil xu = new XMLUtil(doc);
        Element cdEle = doc.createElement("compartment");
        cdEle.setAttribute("name", cd.getName());
        cdEle.setAttribute("id", Long.toString(cd.getID()));
        cdEle.setAttribute("type", cd.getType());
        // ticap is nested under the icap check, so a container supporting ticap but not icap gets
        // neither attribute.
        if(cd.isIcapSupported()) {
            cdEle.setAttribute("icap", "Supported");
            if(cd.isTicapSupported()) {
                cdEle.setAttribute("ticap", "Supported");
            }
        }
        Element cpuEle = doc.createElement("cpu");
        // The format pattern depends on the container type, so the same CPU numbers may render
        // differently per type. Minimum, maximum and size each read the "CPU" entry of their own
        // map.
        String pattern = UiUtils.getResourceFormatPattern(cd.getType());
        String formatted = Utils.customFormat(pattern, cd.getMinimum().get("CPU"));
        Element leaf = xu.buildTextLeaf("minimum", formatted);
        cpuEle.appendChild(leaf);
        formatted = Utils.customFormat(pattern, cd.getMaximum().get("CPU"));
        leaf = xu.buildTextLeaf("maximum", formatted);
        cpuEle.appendChild(leaf);
        formatted = Utils.customFormat(pattern, cd.getSize().get("CPU"));
        leaf = xu.buildTextLeaf("size", formatted);
        cpuEle.appendChild(leaf);
        cdEle.appendChild(cpuEle);
        cdEle.appendChild(xu.buildTextLeaf("hostName", cd.getHostName()));
        String nativeId = cd.getNativeId();
        if(nativeId != null) {
            cdEle.appendChild(xu.buildTextLeaf("nativeId", nativeId));
        }
        cdEle.appendChild(xu.buildTextLeaf("parentId", cd.getParentId()));

        // A wkldId of -1 means no workload, so no workloadReference is added. Otherwise the name
        // comes from the first entry in wls that cd.isLinked. Failing that, it is looked up
        // through ConfigMediator, where any exception counts as not found. Failing that too, "???"
        // is written so a reference element still appears.
        long wkldId = cd.getWkldID();
        String wlName = null;
        if(wkldId != -1) {
            if(wls != null) {
                for(int i = 0; i < wls.length; i++) {
                    if(cd.isLinked(wls[i])) {
                        wlName = wls[i].getName();
                        break;
                    }
                }
            }
            if(null == wlName) {
                Workload wl;
                try {
                    wl = ConfigMediator.getWkld(wkldId);
                }
                catch(Exception e) {
                    wl = null;
                }
                if(wl != null) {
                    // Checked only when assertions are enabled at run time.
                    assert(cd.isLinked(wl));
                    wlName = wl.getName();
                } else {
                    // should be impossible
                    wlName = "???";
                }
            }
        }
        if(wlName != null) {
            Element wkldRefEle = doc.createElement("workloadReference");
            wkldRefEle.setAttribute("name", wlName);
            cdEle.appendChild(wkldRefEle);
        }
        return cdEle;
    }

    /**
     * Writes a path leaf, then one alternateName leaf per alternate name in array order;
     * getAltNames must not return null.
     */
    private Element buildAppElement(Application app) {
        XMLUtil xu = new XMLUtil(doc);
        Element appEle = doc.createElement("application");
        appEle.appendChild(xu.buildTextLeaf("path", app.getPath()));
        String [] alts = app.getAltNames();
        for(int i = 0; i < alts.length; i++) {
            appEle.appendChild(xu.buildTextLeaf("alternateName", alts[i]));
        }
        return appEle;
    }

}
