/*
 * Wraps one trk element together with its owning Document so callers can chain track content.
 * setName, setDescription and setShape each append a new text child, and createAndSetTrkSeg
 * appends a trkseg. None replaces an earlier element, so calling a setter twice yields two
 * elements.
 */
package com.privotec.measuremap.gpx;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class AwesomeGpxTrk extends AwesomeGpxAbs {
    public AwesomeGpxTrk(Document d, Element e){
        mElement = e;
        mDocument = d;
    }

    public AwesomeGpxTrkSeg createAndSetTrkSeg(){
        Element eTrkSeg = mDocument.createElement("trkseg");
        mElement.appendChild(eTrkSeg);

        return new AwesomeGpxTrkSeg(mDocument, eTrkSeg);
    }

    public AwesomeGpxTrk setName(String name){
        Element eName = mDocument.createElement("name");
        mElement.appendChild(eName);
        Text tName = mDocument.createTextNode(name);
        eName.appendChild(tName);
        return this;
    }

    public AwesomeGpxTrk setDescription(String desc){
        Element eDesc = mDocument.createElement("desc");
        mElement.appendChild(eDesc);
        Text tDesc = mDocument.createTextNode(desc);
        eDesc.appendChild(tDesc);
        return this;
    }

    /**
     * The int is written as its decimal text, for example 3 becomes "3".
     */
    public AwesomeGpxTrk setShape(int shape){
        Element eShape = mDocument.createElement("shape");
        mElement.appendChild(eShape);
        Text tShape = mDocument.createTextNode("" + shape);
        eShape.appendChild(tShape);
        return this;
    }
}
