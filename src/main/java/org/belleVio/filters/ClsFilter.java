/*
 * A labelled filter made of one or more ClsFilterField entries, kept in insertion order under the
 * keys "0", "1" and so on. Static factories build date, enumerated, foreign and simple filters,
 * each passing the filter name on so that every field's setting key is scoped by it. load, save,
 * set and update pass the same call to every field in turn, and strBuild composes a one-line
 * summary from the fields' current form values.
 */
package org.belleVio.filters;

import app.collection.StringKeyMap;
import app.core.ArrayUtil;
import app.core.text.StringUtil;

import java.lang.reflect.Array;

public class ClsFilter {

    /**
     * Keyed by the field count at the time each field is added, which keeps the fields in
     * insertion order.
     */
    private StringKeyMap<ClsFilterField> fields = new StringKeyMap();
    private String label;
    private String strFilterName;

    public ClsFilter(String strFilterName) {
        this.strFilterName = strFilterName;
    }

    public static ClsFilter objCreateDate(String label, String componentName, String strFilterName) {
        ClsFilter filter = new ClsFilter(strFilterName);
        filter.setMstrLabel(label);
        filter.addField(componentName, "", ArrayUtil.emptyArray(), ClsFilterField.enmFilterFieldType.DATE);
        return filter;
    }

    public static ClsFilter objCreateEnumerable(String label, String componentName, Object[] values, String strFilterName) {
        ClsFilter filter = new ClsFilter(strFilterName);
        filter.setMstrLabel(label);
        filter.addField(componentName, "", values, ClsFilterField.enmFilterFieldType.ENUM);
        return filter;
    }

    public static ClsFilter objCreateForeign(String label, String componentName, String strFilterName) {
        ClsFilter filter = new ClsFilter(strFilterName);
        filter.setMstrLabel(label);
        // A foreign filter pairs a code field and a description field; the description carries " -
        // ", so the summary reads like "Client: 12 - Acme".
        filter.addField("txtCod" + componentName);
        filter.addField("txtDes" + componentName, " - ");
        return filter;
    }

    public static ClsFilter objCreateSimple(String label, String componentName, String strFilterName) {
        ClsFilter filter = new ClsFilter(strFilterName);
        filter.setMstrLabel(label);
        filter.addField(componentName);
        return filter;
    }
    //labelValues: 1st: value. 2nd: Label, 3rd: value. 4th: label, etc.

    public void addField(String componentName, String separator, Object[] labelValues, ClsFilterField.enmFilterFieldType type) {
        ClsFilterField filterField = new ClsFilterField(strFilterName);
        filterField.setMstrComponentName(componentName);
        filterField.setMstrSeparator(separator);
        filterField.setMienType(type);
        // Steps through pairs, so the array must have even length: an odd length makes
        // labelValues[i+1] run past the end, and every second element must be a String for the
        // cast.
        for (int i = 0; i < Array.getLength(labelValues); i+=2) {
            filterField.addLabelValue( labelValues[i], (String)labelValues[i+1]);
        }
        fields.add(Integer.toString(fields.size()), filterField);
    }

    public String getMstrLabel() {
        return label;
    }

    public void load() {
        for (ClsFilterField field : fields.values()) {
            field.load();
        }
    }

    public void save() {
        for (ClsFilterField field : fields.values()) {
            field.save();
        }
    }

    public void set() {
        for (ClsFilterField field : fields.values()) {
            field.set();
        }
    }

    public void setMstrLabel(String mstrLabel) {
        this.label = mstrLabel;
    }

    public String strBuild() {
        boolean isEmpty = true;
        // With label "Date" and one field yielding "01/02/2020" the result is "Date: 01/02/2020";
        // each field's value already begins with its own separator.
        String text = this.label + ": ";
        for (ClsFilterField field : fields.values()) {
            String value = field.strValue();
            if (!StringUtil.isEmpty(value)) {
                isEmpty = false;
                text += value;
            }
        }
        // When every field is empty, "" is returned instead of a bare "Date: ", so callers can
        // skip filters that are not in use.
        if (isEmpty == true) {
            return "";
        }
        return text;
    }

    //Actualiza el valor de los campos en función
    //del valor actual de los controles dentro de la
    //página.
    public void update() {
        for (ClsFilterField field : fields.values()) {
            field.update();
        }
    }

    public void addField(String componentName) {
        addField(componentName, "", ArrayUtil.emptyArray(), ClsFilterField.enmFilterFieldType.STRING);
    }

    public void addField(String componentName, String separator) {
        addField(componentName, separator, ArrayUtil.emptyArray(), ClsFilterField.enmFilterFieldType.STRING);
    }

 
    public void addField(String componentName, String separator, Object[] labelValues) {
        addField(componentName, separator, labelValues, ClsFilterField.enmFilterFieldType.STRING);
    }

    

}
