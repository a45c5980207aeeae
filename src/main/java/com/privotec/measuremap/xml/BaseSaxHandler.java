/*
 * Base type for the SAX handlers, whose getResult gives the parsed geometries.
 */
package com.privotec.measuremap.xml;

import com.privotec.measuremap.model.AwesomeGeometry;

import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseSaxHandler extends DefaultHandler {
    public abstract ArrayList<AwesomeGeometry> getResult();
}
