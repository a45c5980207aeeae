package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Wraps a coordinates element. Every added point becomes a separate text node.
 */
public class KmlCoordinates extends IKml {

	public KmlCoordinates(Document document, Element element) {
		mDocument = document;
		mElement = element;
	}

	/**
	 * adds coordinates of a line or shape, with a fixed altitude of 1
	 * @param latitude
	 * @param longitude
	 * @return this
	 */
	public KmlCoordinates addCoordinate(double latitude, double longitude) {
		// KML orders a tuple as longitude, latitude, altitude, so the arguments are swapped here.
		// For example, (51.5, -0.1) is written as "-0.1,51.5,1".
		Text tCoordinate = mDocument.createTextNode(longitude + "," + latitude + ",1\n");
		mElement.appendChild(tCoordinate);
		return this;
	}
	
	/**
	 * adds coordinates of a line or shape
	 * @param latitude
	 * @param longitude
	 * @param altitude
	 * @return this
	 */
	public KmlCoordinates addCoordinate(double latitude, double longitude, double altitude) {
		// Each tuple ends in a newline, which separates it from the next one appended to the same
		// coordinates element.
		Text tCoordinate = mDocument.createTextNode(longitude + "," + latitude + "," + altitude + "\n");
		mElement.appendChild(tCoordinate);
		return this;
	}
}
