/*
 * Builds a GPX 1.1 XML document in memory and writes it to a file or stream. The constructor
 * creates a DOM document with a namespaced gpx root that carries version and creator attributes.
 * setMetaData adds a metadata block with a name and the current UTC time. createAndSetTrk appends
 * a trk element and returns an AwesomeGpxTrk that writes into the same document. Children are
 * appended in call order, so metadata must be set before tracks are created if it is to come
 * first, and build serializes the whole tree once all content is added.
 */
package com.dorsadex.android.custom.awesomegpx;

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
	 * Shared DOM document; it stays null if no DocumentBuilder could be created, and
	 * build(OutputStream) then returns false.
	 */
	private Document mDocument;
	/**
	 * The gpx root element; every top-level child is appended to it.
	 */
	private Element mElement;
	private String creator;

	public static AwesomeGpx createGpx(String creatorsName){
		return new AwesomeGpx(creatorsName);
	}

	public AwesomeGpx(String creatorsName) {
		creator = creatorsName;
		init();
	}

	/**
	 * On ParserConfigurationException the stack trace is printed and both fields stay null, so the
	 * constructor does not fail.
	 */
	private void init(){
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		if(documentBuilder != null){
			mDocument = documentBuilder.newDocument();
			mElement = mDocument.createElementNS("http://www.topografix.com/GPX/1/1", "gpx");
			mElement.setAttribute("version", "1.1");
			mElement.setAttribute("creator", creator);
			mDocument.appendChild(mElement);
		}
	}

	/**
	 * Each call appends another metadata element, and it returns this so calls can be chained.
	 */
	public AwesomeGpx setMetaData(String name){

		// Metadata
		Element eMetadata = mDocument.createElement("metadata");
		mElement.appendChild(eMetadata);
		
		// Name
		Element eName = mDocument.createElement("name");
		eMetadata.appendChild(eName);
		Text tName = mDocument.createTextNode(name);
		eName.appendChild(tName);

		// Time
		Element eTime = mDocument.createElement("time");
		eMetadata.appendChild(eTime);
		// The current time as an ISO 8601 dateTime in UTC, for example 2016-05-04T10:20:30Z.
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Text tTime = mDocument.createTextNode(isoFormat.format(Calendar.getInstance().getTime()));
		eTime.appendChild(tTime);

		return this;
	}
	
	/**
	 * Each call adds a new trk after all existing children, and the returned wrapper writes into
	 * that element.
	 */
	public AwesomeGpxTrk createAndSetTrk(){
		
		// Trk
		Element eTrk = mDocument.createElement("trk");
		mElement.appendChild(eTrk);
		
		return new AwesomeGpxTrk(mDocument, eTrk);
	}

	/**
	 * Returns false if the file cannot be opened; otherwise it returns the result of
	 * build(OutputStream).
	 */
	public boolean build(File pathToSave){

		boolean success = false;

		FileOutputStream out;
		try {
			out = new FileOutputStream(pathToSave);
			success = build(out);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Returns true only when both the transform and closing the stream succeed; the stream is
	 * closed here, so callers must not write to it afterwards.
	 */
	public boolean build(OutputStream outputStream){
		
		boolean success = false;

		if(outputStream != null && mDocument != null){

			TransformerFactory tranFactory;
			try {
				tranFactory = TransformerFactory.newInstance();
				Transformer aTransformer = tranFactory.newTransformer();
				Source src = new DOMSource(mDocument);
				Result dest = new StreamResult(outputStream);
				aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// Sets two-space indentation through the Apache serializer's namespaced output
				// property; INDENT above only switches indenting on.
				aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				aTransformer.transform(src, dest);
				outputStream.close();
				success = true;
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return success;
	}
}
