/*
 * Wraps a LinearRing element and appends a coordinates child to it, returning a KmlCoordinates
 * wrapper that writes points into that child.
 */
package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KmlLinearRing extends IKml {

	public KmlLinearRing(Document document, Element element) {
		mDocument = document;
		mElement = element;
	}
	
	/**
	 * Creates and sets the KML Element coordinates 
	 * @return KmlCoordinates
	 */
	public KmlCoordinates createAndSetCoordinates() {
		Element eCoordinates = mDocument.createElement("coordinates");
		// Each call appends another coordinates child rather than replacing an earlier one.
		mElement.appendChild(eCoordinates);
		return new KmlCoordinates(mDocument, eCoordinates);
	}
}
