package com.dorsadex.android.custom.kml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Root of a KML document built in memory as a DOM tree; build writes it out as indented XML.
 */
public class Kml extends IKml {

    public static Kml createKml() {
        return new Kml();
    }

    public Kml() {
        try {
            // On failure the exception is only printed and mDocument stays null, which build then
            // reports as false.
            mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The root is created in the KML 2.2 namespace.
            mElement = mDocument.createElementNS("http://www.opengis.net/kml/2.2", "kml");
            mDocument.appendChild(mElement);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and sets the KML Element Document
     * @return KmlDocument
     */
    public KmlDocument createAndSetDocument() {
        // Each call appends another Document element under the root.
        Element eDocument = mDocument.createElement("Document");
        mElement.appendChild(eDocument);
        return new KmlDocument(mDocument, eDocument);
    }

    /**
     * Writes the document to the file; true when it was written and closed.
     */
    public boolean build(File f) {
        if (mDocument == null) {
            return false;
        }
        // Opening the stream truncates an existing file, so a failed transform leaves it partly
        // written. The stream is closed either way.
        try (OutputStream out = new FileOutputStream(f)) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indent width as read by the Apache Xalan-based transformer; other transformers may
            // ignore this key.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(mDocument), new StreamResult(out));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
