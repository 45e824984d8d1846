/*
 * Wraps the Android XmlSerializer so callers can write XML without handling IOException. Each
 * failure is rethrown as AppException naming the tag, attribute or text involved. All tags and
 * attributes use no namespace. Callers must keep the serializer's order: setOutput, then
 * startDocument, then tags with their attributes before any content, and endDocument last.
 */
package app.xml.mapping;

import android.util.Xml;

import app.error.AppException;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class XmlWriter {

    private final XmlSerializer serializer;

    public XmlWriter() {
        serializer = Xml.newSerializer();
    }

    /**
     * Must be called right after startTag and before writeText or any child tags.
     */
    public void writeAttribute(String name, String value) {
        try {
            serializer.attribute(null, name, value);
        } catch (IOException e) {
            String message = "Unexpected error writing an attribute";
            message += "\nAttribute name: " + name;
            message += "\nValue: " + value;
            throw new AppException(message, e);
        }
    }

    /**
     * Per the serializer contract, this closes any start tags still open and flushes the output.
     */
    public void endDocument() {
        try {
            serializer.endDocument();
        } catch (IOException e) {
            throw new AppException("Unexpected error trying to finish the XML stream", e);
        }
    }

    public void endTag(String name) {
        try {
            serializer.endTag(null, name);
        } catch (IOException e) {
            String message = "Unexpected error ending an XML tag";
            message += "\nTag name: " + name;
            throw new AppException(message, e);
        }
    }

    /**
     * Passed through without wrapping, since XmlSerializer.setFeature declares no IOException.
     */
    public void setFeature(String feature, boolean value) {
        serializer.setFeature(feature, value);
    }

    public void setOutput(OutputStream outputStream, String encoding) {
        try {
            serializer.setOutput(outputStream, encoding);
        } catch (IOException e) {
            throw new AppException("Unexpected error setting the output stream", e);
        }
    }

    public void startDocument(String encoding, Boolean standalone) {
        try {
            serializer.startDocument(encoding, standalone);
        } catch (IOException e) {
            throw new AppException("Unexpected error starting an XML document", e);
        }
    }

    public void startTag(String name) {
        try {
            serializer.startTag(null, name);
        } catch (IOException e) {
            String message = "Unexpected error starting a new XML tag";
            message += "\nTag name: " + name;
            throw new AppException(message, e);
        }
    }

    /**
     * The serializer escapes markup characters such as < and & in the text.
     */
    public void writeText(String text) {
        try {
            serializer.text(text);
        } catch (IOException e) {
            String message = "Unexpected error writing text into an XML stream";
            message += "\nText: " + text;
            throw new AppException(message, e);
        }
    }

}
