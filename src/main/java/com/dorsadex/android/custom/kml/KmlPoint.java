/*
 * Wraps a Point element and appends a coordinates child, returning a KmlCoordinates wrapper tied
 * to the same document.
 */
package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KmlPoint extends IKml {

	public KmlPoint(Document document, Element element) {
		mDocument = document;
		mElement = element;
	}
	
	/**
	 * Creates and sets a KML Element coordinates 
	 * @return KmlCoordinates
	 */
	public KmlCoordinates createAndSetCoordinates() {
		Element eCoordinates = mDocument.createElement("coordinates");
		// Nothing checks for an existing coordinates child, so each call adds another.
		mElement.appendChild(eCoordinates);
		return new KmlCoordinates(mDocument, eCoordinates);
	}
}
