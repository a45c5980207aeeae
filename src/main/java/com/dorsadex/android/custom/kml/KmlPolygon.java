package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Child elements appear in the document in the order these methods are called.
 */
public class KmlPolygon extends IKml {

	public KmlPolygon(Document document, Element element) {
		mDocument = document;
		mElement = element;
	}
	
	/**
	 * Creates and sets a KML Element outerBoundaryIs 
	 * @return KmlOuterBoundaryIs
	 */
	public KmlOuterBoundaryIs createAndSetOuterBoundaryIs() {
		// Each call appends another outerBoundaryIs. Build the ring through the returned object.
		Element eOuterBoundaryIs = mDocument.createElement("outerBoundaryIs");
		mElement.appendChild(eOuterBoundaryIs);
		return new KmlOuterBoundaryIs(mDocument, eOuterBoundaryIs);
	}
	

	/**
	 * Sets the KML Element 'altitude mode' for a polygon
	 * @param String (altitudeMode)
	 * @return KmlPolygon
	 */
	public KmlPolygon withAltitudeMode(String altitudeMode) {
		// The mode string is written verbatim, with no check against allowed values.
		Element eAltitudeMode = mDocument.createElement("altitudeMode");
		mElement.appendChild(eAltitudeMode);
		Text tAltitudeMode = mDocument.createTextNode(altitudeMode);
		eAltitudeMode.appendChild(tAltitudeMode);
		return this;
	}
}
