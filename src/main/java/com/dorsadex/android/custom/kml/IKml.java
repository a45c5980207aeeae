package com.dorsadex.android.custom.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the KML element wrappers: the DOM document and the element a wrapper appends to.
 */
public abstract class IKml {
    protected Document mDocument;
    /**
     * The element that wrappers append children to; for Kml it is the root kml element.
     */
    protected Element mElement;
}
