/*
 * Wraps an XmlPullParser so callers can move through XML events without handling its checked
 * exceptions. Each parse, I/O or setup failure is rethrown as AppException with a message. The
 * parser is created once from the given factory, needs setInput before any navigation, and keeps
 * one position that every method reads or advances. The skip methods pass over text and other
 * events to the next tag of interest and stop at END_DOCUMENT.
 */
package app.xml.mapping;

import app.error.AppException;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPullReader {

    private final XmlPullParser parser;

    public XmlPullReader(XmlPullParserFactory factory) {
        parser = createParser(factory);
    }

    public static XmlPullParserFactory newFactory() {
        try {
            return XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new AppException("Unexpected error creating a new XmlPullParserFactory", e);
        }
    }

    private XmlPullParser createParser(XmlPullParserFactory factory) {
        try {
            return factory.newPullParser();
        } catch (XmlPullParserException e) {
            throw new AppException("Unexpected error creating a new XmlPullParser", e);
        }
    }

    public int getEventType() {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new AppException("Unexpected error getting an event type", e);
        }
    }

    public int nextEvent() {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw new AppException("Parsing error trying to get the next event", e);
        } catch (IOException e) {
            throw new AppException("I/O error trying to get the next event", e);
        }
    }

    /**
     * Returns START_TAG on success, or END_DOCUMENT when the input ends without another start tag,
     * so the loop never runs past the document end.
     */
    public int nextStartTag() {
        int event = nextEvent();
        while (event != XmlPullParser.END_DOCUMENT) {
            if(event == XmlPullParser.START_TAG) {
                return event;
            } else {
                event = nextEvent();
            }
        }
        return event;
    }

    /**
     * Like nextStartTag, but it also stops at END_TAG, which lets callers detect the end of the
     * enclosing element.
     */
    public int nextStartOrEnd() {
        int event = nextEvent();
        while (event != XmlPullParser.END_DOCUMENT) {
            if(event == XmlPullParser.START_TAG) {
                return event;
            } else if(event == XmlPullParser.END_TAG) {
                return event;
            } else {
                event = nextEvent();
            }
        }
        return event;
    }

    /**
     * Discards the returned event; callers read the position later through getEventType.
     */
    public void skipToStartTag() {
        nextStartTag();
    }

    public void skipToStartOrEnd() {
        nextStartOrEnd();
    }

    public void setInput(InputStream inputStream, String encoding) {
        try {
            parser.setInput(inputStream, encoding);
        } catch (XmlPullParserException e) {
            throw new AppException("Unexpected error setting the input stream for a XmlPullParser", e);
        }
    }

    /**
     * Looks up the attribute with a null namespace and throws when it is absent, so a missing n or
     * t fails here instead of yielding null.
     */
    public String getAttribute(String name) {
        String attribute = parser.getAttributeValue(null, name);
        if(attribute == null) {
            String message = "Attribute not found";
            message += "\nAttribute name: " + name;
            throw new AppException(message);
        } else {
            return attribute;
        }
    }

    /**
     * Returns the parser's name for the current event, which is the tag name on START_TAG or
     * END_TAG.
     */
    public String getTagName() {
        return parser.getName();
    }

    /**
     * Per the XmlPull contract, the parser must be on START_TAG; this returns the element text and
     * leaves the parser on the matching END_TAG.
     */
    public String nextText() {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            throw new AppException("Parsing error trying to get text inside a XML tag", e);
        } catch (IOException e) {
            throw new AppException("I/O error trying to get text inside a XML tag", e);
        }
    }

}
