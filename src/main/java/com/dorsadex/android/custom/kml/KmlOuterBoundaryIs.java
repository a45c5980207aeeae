/*
 * Wraps an outerBoundaryIs element and appends a LinearRing child, returning a KmlLinearRing
 * wrapper built on the same document.
 */
package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KmlOuterBoundaryIs extends IKml {

	public KmlOuterBoundaryIs (Document document, Element element) {
		mDocument = document;
		mElement = element;
	}
	
	/**
	 * Creates and sets a KML Element LinearRing
	 * @return linearRing
	 */
	public KmlLinearRing createAndSetLinearRing() {
		Element eLinearRing = mDocument.createElement("LinearRing");
		// Repeated calls add further LinearRing children; the first one is never replaced.
		mElement.appendChild(eLinearRing);
		return new KmlLinearRing(mDocument, eLinearRing);
	}
}
