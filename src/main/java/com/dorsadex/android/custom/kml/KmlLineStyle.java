package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class KmlLineStyle extends IKml {

	/**
	 * Wraps a LineStyle element created by KmlStyle.
	 */
	public KmlLineStyle (Document doc, Element element) {
		mDocument = doc;
		mElement = element;
	}
	
	/**
	 * Sets the KML Element 'width' for a line style
	 * @param int (width)
	 */
	public KmlLineStyle withWidth(int width) {
		Element eWidth = mDocument.createElement("width");
		mElement.appendChild(eWidth);
		// The "" + width concatenation turns the int into its decimal text.
		Text tWidth = mDocument.createTextNode("" + width);
		eWidth.appendChild(tWidth);
		return this;
	}
	
	/**
	 * Sets the KML Element 'color' for a linestyle
	 * @param String (color)
	 */
	public KmlLineStyle withColor(String color) {
		// The color string is written exactly as given, with no check of its format.
		Element eColor = mDocument.createElement("color");
		mElement.appendChild(eColor);
		Text tColor = mDocument.createTextNode(color);
		eColor.appendChild(tColor);
		return this;
	}
}
