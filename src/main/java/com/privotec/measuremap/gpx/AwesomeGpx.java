/*
 * Builds a GPX 1.1 document in memory as a DOM tree and writes it out as indented XML. The
 * constructor creates the document and its gpx root. setMetaData and createAndSetTrk then append
 * children to that root in call order. Each track is handed to an AwesomeGpxTrk that shares the
 * same Document, so the nodes it creates can be attached to this tree. build serializes the whole
 * tree to a file or stream, so it is called last, after every element has been added.
 */
package com.privotec.measuremap.gpx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class AwesomeGpx {
    /**
     * Owns every node in the tree. Wrappers receive this same instance, because DOM nodes can only
     * be appended within the document that created them.
     */
    private Document mDocument;
    /**
     * The gpx root element. Metadata and trk elements are appended to it in the order the calls
     * are made.
     */
    private Element mElement;
    private String creator;

    public static AwesomeGpx createGpx(String creator){
        return new AwesomeGpx(creator);
    }
    public AwesomeGpx(String creator){
        this.creator = creator;
        init();
    }

    /**
     * If the parser cannot be configured, the stack trace is printed and mDocument and mElement
     * stay null. build(OutputStream) then returns false.
     */
    private void init(){
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        if(builder != null){
            mDocument = builder.newDocument();
            mElement = mDocument.createElementNS("http://www.topografix.com/GPX/1/1", "gpx");
            mElement.setAttribute("version", "1.1");
            mElement.setAttribute("creator", creator);

            mDocument.appendChild(mElement);
        }
    }

    /**
     * Each call appends another metadata element and does not replace an earlier one. The time
     * text is the current time as an ISO 8601 dateTime in UTC, for example 2016-05-04T10:20:30Z.
     */
    public AwesomeGpx setMetaData(String filename) {
        Element eMeta = mDocument.createElement("metadata");
        mElement.appendChild(eMeta);

        Element eName = mDocument.createElement("name");
        eMeta.appendChild(eName);
        Text tName = mDocument.createTextNode(filename);
        eName.appendChild(tName);

        Element eTime = mDocument.createElement("time");
        eMeta.appendChild(eTime);
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The pattern writes a literal Z, so the zone must be UTC. Otherwise local time would be
        // labelled as UTC.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Text tTime = mDocument.createTextNode(isoFormat.format(Calendar.getInstance().getTime()));
        eTime.appendChild(tTime);
        return this;
    }

    /**
     * Each call appends a new trk after any earlier children. Names, descriptions and segments
     * added through the returned wrapper go inside this trk.
     */
    public AwesomeGpxTrk createAndSetTrk(){

        Element eTrk = mDocument.createElement("trk");
        mElement.appendChild(eTrk);

        return new AwesomeGpxTrk(mDocument, eTrk);
    }

    /**
     * The FileOutputStream creates or truncates the file. If it cannot be opened, out stays null
     * and the overload below returns false without writing.
     */
    public boolean build(File f){
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return build(out);
    }

    /**
     * Returns true only when the transform and the close both succeed. Any transformer or I/O
     * exception is printed and false is returned. The stream is closed here after a successful
     * transform.
     */
    public boolean build(OutputStream outputStream){
        boolean res = false;
        if(outputStream != null && mDocument != null){
            //write the content into xml file
            TransformerFactory tranFactory = TransformerFactory.newInstance();
            Transformer aTransformer = null;
            try {
                aTransformer = tranFactory.newTransformer();
                Source src = new DOMSource(mDocument);
                Result dest = new StreamResult(outputStream);


                aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // This key is specific to the Apache/Xalan serializer and sets two spaces per
                // nesting level. INDENT alone does not fix the width.
                aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

                aTransformer.transform(src, dest);
                outputStream.close();
                res = true;
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

}
