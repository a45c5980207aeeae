package com.privotec.measuremap.xml;

import org.xml.sax.SAXException;

/**
 * Thrown from a SAX handler to end the parse once the data wanted has been read; callers treat
 * it as the normal end and then take the handler's result.
 */
public class DataOfInterestFoundException extends SAXException {

    /**
     * Extends SAXException so it can be thrown through SAX handler methods, whose signatures allow
     * only that type.
     */
    public DataOfInterestFoundException(String message) {
        super(message);
    }
}
