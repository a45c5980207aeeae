/*
 * Wraps one trk element of a shared GPX document and adds name, desc and shape children and track
 * segments to it. Each setter appends a new child on every call, so calling one twice yields two
 * elements, and children appear in call order. Setters return this for chaining.
 */
package com.dorsadex.android.custom.awesomegpx;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class AwesomeGpxTrk extends AwesomeGpxAbs{

	public AwesomeGpxTrk(Document aDocument, Element aElement) {
		mElement = aElement;
		mDocument = aDocument;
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

	public AwesomeGpxTrk setDescription(String description){
		Element eDesc = mDocument.createElement("desc");
		mElement.appendChild(eDesc);
		Text tDesc = mDocument.createTextNode(description);
		eDesc.appendChild(tDesc);
		return this;
	}

	public AwesomeGpxTrk setShape(int shapeId){
		Element eShape = mDocument.createElement("shape");
		mElement.appendChild(eShape);
		// The int is written in decimal, so 3 becomes the text 3.
		Text tShape = mDocument.createTextNode("" + shapeId);
		eShape.appendChild(tShape);
		return this;
	}
}
