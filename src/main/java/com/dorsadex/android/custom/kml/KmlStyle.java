package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KmlStyle extends IKml {

	public KmlStyle(Document doc, Element element) {
		mDocument = doc;
		mElement = element;
	}
	
	/**
	 * Creates and sets a KML Element LineStyle 
	 * @return KmlLineStyle
	 */
	public KmlLineStyle createAndSetLineStyle() {
		// Every call appends a fresh LineStyle, so call it once per style.
		Element eLineStyle = mDocument.createElement("LineStyle");
		mElement.appendChild(eLineStyle);
		return new KmlLineStyle(mDocument, eLineStyle);
	}
	
	/**
	 * Creates and sets a KML Element PolyStyle 
	 * @return KmlPolygonStyle
	 */
	public KmlPolygonStyle createAndSetPolyStyle() {
		// PolyStyle is appended after any LineStyle, following the call order.
		Element ePolyStyle = mDocument.createElement("PolyStyle");
		mElement.appendChild(ePolyStyle);
		return new KmlPolygonStyle(mDocument, ePolyStyle);
	}
}
