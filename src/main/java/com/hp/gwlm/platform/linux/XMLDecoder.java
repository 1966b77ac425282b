/*
 * Parses an XML file into a validated DOM with external entities turned off, then builds one Pset
 * from each element child of the root. readConfig fills the psets list through createPset; the
 * list is created once in the constructor and never cleared, so a second readConfig call returns
 * the earlier Psets again plus new copies.
 */
package com.hp.gwlm.platform.linux;

import com.hp.gwlm.common.PlatformException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class XMLDecoder {
	private Document doc;
	private ArrayList psets;
	static Class xmlDecoderClass;

	public XMLDecoder(File file) throws IOException, ParserConfigurationException,
			SAXException {

		// Only checked when assertions are enabled; otherwise an unreadable file fails inside
		// parse.
		assert (file.canRead() && file.isFile());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(true);
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		doc = factory.newDocumentBuilder().parse(file);
		psets = new ArrayList();
	}

	public Pset[] readConfig(boolean readTasks) {
		Element root = doc.getDocumentElement();
		NodeList childNodes = root.getChildNodes();
		try {
			for (int i = 0; i < childNodes.getLength(); i++) {
				if (childNodes.item(i) instanceof Element) {
					psets.add(createPset((Element)childNodes.item(i), readTasks));
				}
			}
		} catch (PlatformException e) {
			// Any PlatformException discards the whole result, though Psets added before it remain
			// in psets. NumberFormatException is not caught here.
			return null;
		}

		return (Pset[])psets.toArray(new Pset[psets.size()]);
	}

	private Pset createPset(Element ele, boolean readTasks) throws PlatformException {
		
		String idString = (ele.getAttribute("id"));
		int id = Integer.parseInt(idString);
		
		// Matches "cpu" descendants at any depth, not only direct children.
		NodeList cpuNodes = ele.getElementsByTagName("cpu");
		int[] cpusAllowed = new int[cpuNodes.getLength()];
		for (int i = 0; i < cpuNodes.getLength(); i++) {
			// An empty element has no first child, so this throws NullPointerException.
			cpusAllowed[i] = Integer.parseInt(cpuNodes.item(i).
				getFirstChild().getNodeValue());
		}

		// Stays null when readTasks is false, so Pset receives null rather than an empty array.
		long[] tasksBound = null;
		if (readTasks) {
		        NodeList taskNodes = ele.getElementsByTagName("task");
		        tasksBound = new long[taskNodes.getLength()];
   		        for (int i = 0; i < taskNodes.getLength(); i++) {
                	        tasksBound[i] = Long.parseLong(taskNodes.item(i).
				getFirstChild().getNodeValue());
               		}
		}

		Pset ps = new Pset(id, cpusAllowed, tasksBound);
		return ps;
	}


	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException notFound) {
			// Rethrows a missing class as an Error that keeps the original exception as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(notFound);
		}
	}

}
