/*
 * Wraps one trkseg element and appends trkpt points to it in call order. Each point carries lat
 * and lon attributes and an ele child.
 */
package com.privotec.measuremap.gpx;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class AwesomeGpxTrkSeg extends AwesomeGpxAbs{

    public AwesomeGpxTrkSeg(Document d, Element e){
        mElement = e;
        mDocument = d;
    }

    public AwesomeGpxTrkSeg addCoordinate(double latitude, double longitude){
        // When no elevation is given, it is written as 1.0.
        return addCoordinate(latitude, longitude, 1);
    }

    public AwesomeGpxTrkSeg addCoordinate(double latitude, double longitude, double elevation){
        Element eTrkpt = mDocument.createElement("trkpt");
        // String concatenation uses Double.toString. Magnitudes below 0.001 therefore appear in
        // scientific notation, for example 1.0E-4.
        eTrkpt.setAttribute("lat", ""+latitude);
        eTrkpt.setAttribute("lon", "" + longitude);

        Element eEle = mDocument.createElement("ele");
        eTrkpt.appendChild(eEle);
        Text tEle = mDocument.createTextNode("" + elevation);
        eEle.appendChild(tEle);
        mElement.appendChild(eTrkpt);
        return this;
    }
}
