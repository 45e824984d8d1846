/*
 * Represents one selectable entry with a value, a label, an optional key and two string-keyed
 * maps. matches compares the value and the attributes map against the given ones through
 * NullSafe.isEqual, and toString gives the label.
 */
package web.form;

import app.collection.StringKeyMap;
import app.util.lang.NullSafe;

public class OptionItem {
    public String key;
    /**
     * Both maps start null, so clearAttributes or clearProperties must run before setAttribute,
     * setProperty or getAttribute.
     */
    public StringKeyMap<Object> properties = null;
    public StringKeyMap<Object> attributes = null;
    public Object value;
    public String label;

    public OptionItem() { }

    public void setAttribute(String name, Object value) {
        attributes.add(name, value);
    }

    public void setProperty(String name, Object value) {
        properties.add(name, value);
    }

    public boolean matches(Object v, StringKeyMap<Object> a) {
        // Values may be null.
        if(!NullSafe.isEqual(value, v)) return false;
        if(!NullSafe.isEqual(attributes, a)) return false;
        
        return true;
    }

    public void clearAttributes() {
        attributes = new StringKeyMap<Object>();
    }

    public void clearProperties() {
        properties = new StringKeyMap<Object>();
    }

    public <T> T getAttribute(String name) {
        return (T) attributes.get(name);
    }

    @Override
    public String toString() {
        return label;
    }

    public OptionItem(Object value, String label) {
        this.value = value;
        this.label = label;
    }
}
