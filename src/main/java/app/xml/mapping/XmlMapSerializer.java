/*
 * Writes a StringKeyMap as an XML document and reads such a document back into a map. Each entry
 * is a V element with its key in attribute n and its type name in attribute t, and all entries sit
 * inside one VS container. write and read each create the XmlWriter or XmlPullReader and a fresh
 * ValueCodec and store them in fields. The private recursive helpers use those fields, so they
 * work only after one of the public calls has set them. Nested maps become Collection entries
 * whose children are more V elements, and the type names in writeEntry must match those checked in
 * readValue.
 */
package app.xml.mapping;

import app.collection.StringKeyMap;
import app.error.NetworkException;
import app.core.text.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlMapSerializer implements MapSerializer {

    // Reader
    private XmlPullReader reader;
    /**
     * Event the reader was last moved to; readMap uses it as its loop state, including across its
     * recursive calls.
     */
    private int currentEvent;

    // Writer
    private XmlWriter writer;

    // Common
    private ValueCodec valueCodec;

    /**
     * Reads sibling V entries until it meets the end tag of the enclosing element. For example,
     * <VS><V n="a" t="Integer">1</V></VS> adds a→1 and stops on the VS end tag. read calls it for
     * the top level and readValue calls it for each Collection entry, and it returns with the
     * parser on the enclosing end tag.
     */
    private StringKeyMap<Object> readMap() {
        StringKeyMap<Object> map = new StringKeyMap<Object>();

        currentEvent = reader.nextStartOrEnd();
        while(currentEvent != XmlPullParser.END_DOCUMENT && currentEvent != XmlPullParser.END_TAG) {
            String tagName = reader.getTagName();
            // Only V tags are read as entries, in the branch below; any other tag is stepped into.
            if(!StringUtil.matches(tagName, "V")) {
                currentEvent = reader.nextEvent(); // Go inside tag
            } else {
                String key = reader.getAttribute("n");
                Object value = readValue();
                map.add(key, value);

                // After a nested collection the parser already sits on an END_TAG;
                // otherwise move on to the next start or end tag before continuing.
                currentEvent = reader.getEventType();
                // A Null entry reads no text, so the parser is still on its START_TAG and this
                // skip moves it to the V end tag.
                if(currentEvent != XmlPullParser.END_TAG) {
                    reader.skipToStartOrEnd();
                }
                // Moves to the next sibling V start tag or to the enclosing end tag, which ends
                // the loop.
                currentEvent = reader.nextStartOrEnd();
            }
        }

        return map;
    }

    /**
     * Dispatches on the t attribute, which getAttribute requires. The scalar branches use
     * nextText, which leaves the parser on the entry's END_TAG, while Null reads nothing. An
     * unknown type name throws NetworkException.
     */
    private Object readValue() {
        Object value;
        String type = reader.getAttribute("t");
        if(StringUtil.isSame(type, "String")) {
            String s = reader.nextText();
            value = valueCodec.parseString(s);
        } else if(StringUtil.isSame(type, "Integer")) {
            String i = reader.nextText();
            value = valueCodec.parseInteger(i);
        } else if(StringUtil.isSame(type, "Boolean")) {
            String b = reader.nextText();
            value = valueCodec.parseBoolean(b);
        } else if(StringUtil.isSame(type, "Collection")) {
            value = readMap();
        } else if(StringUtil.isSame(type, "Null")) {
            value = null;
        } else if(StringUtil.isSame(type, "Double")) {
            String d = reader.nextText();
            value = valueCodec.parseDouble(d);
        } else if(StringUtil.isSame(type, "Date")) {
            String d = reader.nextText();
            value = valueCodec.parseDate(d);
        } else if(StringUtil.isSame(type, "Long")) {
            String l = reader.nextText();
            value = valueCodec.parseLong(l);
        } else {
            String message = "Unsupported type to serialize";
            message += "\nData type: " + type;
            throw new NetworkException(message);
        }

        return value;
    }

    /**
     * Attributes n and t are written right after startTag because XmlSerializer accepts attributes
     * only before any text or child content. A null value fails every instanceof test and reaches
     * the Null branch, which writes no text. The final else is reached only by non-null values of
     * other types, such as a Float.
     */
    private void writeEntry(String key, Object value) {
        writer.startTag("V");
        writer.writeAttribute("n", key);
        if(value instanceof String) {
            writer.writeAttribute("t", "String");
            String v = valueCodec.formatString((String) value);
            writer.writeText(v);
        } else if(value instanceof Integer) {
            writer.writeAttribute("t", "Integer");
            String v = valueCodec.formatInteger((Integer) value);
            writer.writeText(v);
        } else if(value instanceof Boolean) {
            writer.writeAttribute("t", "Boolean");
            String v = valueCodec.formatBoolean((Boolean) value);
            writer.writeText(v);
        } else if(value instanceof StringKeyMap) {
            writer.writeAttribute("t", "Collection");
            writeMap((StringKeyMap) value);
        } else if(value == null) {
            writer.writeAttribute("t", "Null");
        } else if(value instanceof Double) {
            writer.writeAttribute("t", "Double");
            String v = valueCodec.formatDouble((Double) value);
            writer.writeText(v);
        } else if(value instanceof Date) {
            writer.writeAttribute("t", "Date");
            String v = valueCodec.formatDate((Date) value);
            writer.writeText(v);
        } else if(value instanceof Long) {
            writer.writeAttribute("t", "Long");
            String v = valueCodec.formatLong((Long) value);
            writer.writeText(v);
        } else {
            String message = "Unsupported type to serialize";
            message += "\nKey: " + key;
            message += "\nValue: " + value.toString();
            throw new NetworkException(message);
        }

        writer.endTag("V");
    }

    /**
     * Writes entries in the map's iteration order; nested maps recurse back through writeEntry.
     */
    private void writeMap(StringKeyMap<Object> map) {
        for (Map.Entry<String, Object> foo : map.entrySet()) {
            writeEntry(foo.getKey(), foo.getValue());
        }
    }

    @Override
    public void write(StringKeyMap<Object> map, OutputStream outputStream) {
        // A new writer is made on each call and stored in the field that writeEntry and writeMap
        // use.
        writer = new XmlWriter();
        writer.setOutput(outputStream, "UTF-8");
        writer.startDocument("UTF-8", Boolean.TRUE);
        // Indentation adds whitespace text between tags, which the reader passes over through
        // nextStartOrEnd.
        writer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        writer.startTag("VS");
        // Must be set before writeMap, because writeEntry formats every value through it.
        valueCodec = new ValueCodec();
        writeMap(map);
        writer.endTag("VS");

        writer.endDocument();
    }

    @Override
    public StringKeyMap<Object> read(InputStream inputStream) {
        XmlPullParserFactory factory = XmlPullReader.newFactory();
        factory.setNamespaceAware(true);
        reader = new XmlPullReader(factory);
        reader.setInput(inputStream, "UTF-8");
        reader.skipToStartTag(); // Skip to start data container
        // Must be set before readMap, whose readValue parses each entry's text through it.
        valueCodec = new ValueCodec();
        // Starts just inside the container and returns once readMap meets the container end tag.
        return readMap();
    }

}
