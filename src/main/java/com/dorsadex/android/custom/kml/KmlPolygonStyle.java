package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Wraps a PolyStyle element created by KmlStyle.createAndSetPolyStyle.
 */
public class KmlPolygonStyle extends IKml {

	public KmlPolygonStyle(Document doc, Element element) {
		mDocument = doc;
		mElement = element;
	}
	
	/**
	 * Sets the KML Element 'color' for a polygon style
	 * @param String (color)
	 * @return KmlPolygonStyle
	 */
	public KmlPolygonStyle withColor (String color) {
		// The color text is copied as given into a color element under PolyStyle.
		Element eColor = mDocument.createElement("color");
		mElement.appendChild(eColor);
		Text tColor = mDocument.createTextNode(color);
		eColor.appendChild(tColor);
		return this;
	}
}
