/*
 * Wraps one trkseg element and appends track points to it in the order they are added, each with
 * lat and lon attributes and an ele child.
 */
package com.dorsadex.android.custom.awesomegpx;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class AwesomeGpxTrkSeg extends AwesomeGpxAbs {

	public AwesomeGpxTrkSeg(Document aDocument, Element aElement) {
		mElement = aElement;
		mDocument = aDocument;
	}
	
	public AwesomeGpxTrkSeg addCoordinate(double latitude, double longitude){
		// Without an elevation, 1 is passed, so the ele text becomes 1.0.
		return addCoordinate(latitude, longitude, 1);
	}

	public AwesomeGpxTrkSeg addCoordinate(double latitude, double longitude, double elevation){

		// Trkpt
		Element eTrkpt = mDocument.createElement("trkpt");
		// Doubles become text through Double.toString, so 48.25 gives lat="48.25".
		eTrkpt.setAttribute("lat", ""+latitude);
		eTrkpt.setAttribute("lon", ""+longitude);
		
		// Elevation
		Element eEle = mDocument.createElement("ele");
		eTrkpt.appendChild(eEle);
		Text tEle = mDocument.createTextNode(""+elevation);
		eEle.appendChild(tEle);

		// Append trkpt in trkseg
		mElement.appendChild(eTrkpt);

		return this;
	}
}
