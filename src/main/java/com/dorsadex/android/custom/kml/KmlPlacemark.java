package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class KmlPlacemark extends IKml {

	public KmlPlacemark (Document document, Element element) {
		mDocument = document;
		mElement = element;
	}
	
	/**
	 * Creates and adds a KML Element Style 
	 * @return KmlStyle
	 */
	public KmlStyle createAndAddStyle() {
		// The Style is appended inline inside this placemark, after whatever children the
		// placemark already has.
		Element eStyle = mDocument.createElement("Style");
		mElement.appendChild(eStyle);
		return new KmlStyle(mDocument, eStyle);
	}
	
	/**
	 * Creates and sets a KML Element Polygon
	 * @return KmlPolygon
	 */
	public KmlPolygon createAndSetPolygon() {
		// Each create/set method appends a new child. Calling it twice, or calling both Polygon
		// and Point, gives the placemark several geometries.
		Element ePolygon = mDocument.createElement("Polygon");
		mElement.appendChild(ePolygon);
		return new KmlPolygon(mDocument, ePolygon);
	}
	
	/**
	 * Creates and sets a KML Element Point
	 * @return KmlPoint
	 */
	public KmlPoint createAndSetPoint() {
		// The coordinates for the point are added through the returned KmlPoint.
		Element ePoint = mDocument.createElement("Point");
		mElement.appendChild(ePoint);
		return new KmlPoint(mDocument, ePoint);
	}
	
	/**
	 * Sets the KML Element 'name' for a placemark 
	 * @param String (name)
	 * @return KmlPlacemark
	 */
	public KmlPlacemark withName(String name) {
		// Repeated calls add repeated name elements. Nothing is ever replaced.
		Element eName = mDocument.createElement("name");
		mElement.appendChild(eName);
		Text tName = mDocument.createTextNode(name);
		eName.appendChild(tName);
		return this;
	}
	
	/**
	 * Sets the KML Element 'description' for a placemark
	 * @param String (description)
	 * @return KmlPlacemark
	 */
	public KmlPlacemark withDescription(String description) {
		Element eDesc = mDocument.createElement("description");
		mElement.appendChild(eDesc);
		Text tDesc = mDocument.createTextNode(description);
		eDesc.appendChild(tDesc);
		return this;
	}
	
	/**
	 * Sets the KML Element 'shape' for a placemark
	 * @param int (shape)
	 * @return KmlPlacemark
	 */
	public KmlPlacemark withShape(int shape) {
		// The int is written as decimal text inside a shape element.
		Element eShape = mDocument.createElement("shape");
		mElement.appendChild(eShape);
		Text tShape = mDocument.createTextNode("" + shape);
		eShape.appendChild(tShape);
		return this;
	}
}
