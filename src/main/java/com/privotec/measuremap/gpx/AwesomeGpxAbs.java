package com.privotec.measuremap.gpx;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the GPX element wrappers: the DOM document and the element a wrapper appends to.
 */
public abstract class AwesomeGpxAbs {
    /**
     * This class sets neither field; each subclass fills both itself.
     */
    protected Document mDocument;
    protected Element mElement;
}
