package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class KmlDocument extends IKml {

	public KmlDocument(Document doc, Element element) {
		mDocument = doc;
		mElement = element;
	}
	
	/**
	 * Creates and adds a KML Element Placemark 
	 * @return placemark
	 */
	public KmlPlacemark createAndAddPlacemark() {
		// A new Placemark is appended after any existing children, so placemarks keep the order
		// they were created in.
		Element ePlacemark = mDocument.createElement("Placemark");
		mElement.appendChild(ePlacemark);
		return new KmlPlacemark(mDocument, ePlacemark);
	}
	
	/**
	 * sets the name of the kml
	 * @param name
	 */
	public KmlDocument withName(String name) {
		// Each call appends another name element, so calling it twice leaves two names in the
		// document.
		Element eName = mDocument.createElement("name");
		mElement.appendChild(eName);
		Text tName = mDocument.createTextNode(name);
		eName.appendChild(tName);
		return this;
	}
	
	/**
	 * sets the description of kml
	 * @param description
	 */
	public KmlDocument withDescription(String description) {
		// Like withName, each call appends a new element and never replaces an earlier one.
		Element eDesc = mDocument.createElement("description");
		mElement.appendChild(eDesc);
		Text tDesc = mDocument.createTextNode(description);
		eDesc.appendChild(tDesc);
		return this;
	}
}
