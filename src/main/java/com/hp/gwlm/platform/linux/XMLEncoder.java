/*
 * Turns an array of Pset objects into an XML file. The constructor opens the output stream and
 * creates an empty DOM document. writeConfig adds a psetConfig root holding one pset element per
 * entry, each with cpu and task children, then serializes the tree as indented text with a DOCTYPE
 * system identifier. The stream and document are shared fields, and writeConfig closes the stream
 * when it finishes.
 */
package com.hp.gwlm.platform.linux;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XMLEncoder accepts objects to encode and does so into an xml file. The
 * current only encoder is for psetconfig.
 */
class XMLEncoder {

    public static final String DOCTYPE_SYSTEM = "/opt/gwlm/dtd/psetconfig.dtd";

    public XMLEncoder(final File file) throws IOException,
                  ParserConfigurationException,
                  SAXException {
        // The target file is opened, creating or truncating it, before any XML exists, so
        // constructing an encoder already empties the file.
        os = new BufferedOutputStream(new FileOutputStream(file));
        DocumentBuilderFactory factory;
        factory = DocumentBuilderFactory.newInstance();
        // Validation applies only to documents this builder parses; the document created below is
        // built in memory and is not checked against the DTD.
        factory.setValidating(true);
        doc = factory.newDocumentBuilder().newDocument();
    }

    /**
     * Writes psets to the specified file.
     */
    public void writeConfig(final Pset psets[])
        throws IOException, TransformerException {

        Element root = doc.createElement("psetConfig");

        doc.appendChild(root);

        writePsets(root, psets);
    
        doc.normalize();

        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer xfr = factory.newTransformer();
        // DOCTYPE_SYSTEM becomes the system identifier of the output's DOCTYPE declaration.
        xfr.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, DOCTYPE_SYSTEM);
        xfr.setOutputProperty(OutputKeys.INDENT, "yes");
        // This key is Apache-specific; transformers that honour it indent four spaces per nesting
        // level.
        xfr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        xfr.transform(new DOMSource(doc), new StreamResult(os));

        os.flush();
        // Once the stream is closed, this instance cannot write again.
        os.close();
    }

    /**
     * Each pset gets its id attribute, then its cpu elements, then its task elements; a null array
     * leaves the root empty.
     */
    private void writePsets(Element parent, final Pset psets[]) {
        if (psets == null) return;
        for (int i = 0; i < psets.length; i++) {
            Element psetEle = doc.createElement("pset");
            psetEle.setAttribute("id", Integer.toString(psets[i].getId()));
            writeCpus(psetEle, psets[i].getCpusAllowed());
            writeTasks(psetEle, psets[i].getTasks());
            parent.appendChild(psetEle);
        }
    }

    private void writeCpus(Element parent, final BitSet cpus) {
        if (cpus.cardinality() == 0) return;
        // Walks set bits in ascending order, so the CPUs {0, 2, 3} produce cpu elements with the
        // text 0, 2 and 3.
        for (int i = cpus.nextSetBit(0); i >= 0; i = cpus.nextSetBit(i + 1)) {
            Element cpuEle = doc.createElement("cpu");
            cpuEle.appendChild(doc.createTextNode(Integer.toString(i)));
            parent.appendChild(cpuEle);
        }
    }

    private void writeTasks(Element parent, final Task tasks[]) {
        if (tasks == null) return;
        for (int i = 0; i < tasks.length; i++) {
            Element taskEle = doc.createElement("task");
            // Task ids are written as decimal longs, one task element per array entry.
            taskEle.appendChild(doc.createTextNode(
                Long.toString(tasks[i].getId())));
            parent.appendChild(taskEle);
        }
    }

    private OutputStream os;

    private Document doc;
}
