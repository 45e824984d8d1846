/*
 * One filter input bound to a page component. It holds a value that can be loaded from and saved
 * to a per-user setting, written into the output page context, refreshed from the incoming form,
 * or rendered as display text from the live form input. The field type picks the setting loader
 * and the format used for display. The task receptor singleton and its input and output objects
 * are captured when the field is created.
 */
package org.belleVio.filters;

import app.collection.StringKeyMap;
import web.form.ParamReader;
import web.form.PageContext;
import app.error.NetworkException;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.belleVio.ClsOverridableSettings;
import org.belleVio.ClsTaskReceptor;

public class ClsFilterField {

    /**
     * Pairs a stored value with the text shown for it; used only for ENUM fields.
     */
    private class ClsLabelValue {

        public Object value = "";
        public String label = "";
    }
    //Fields
    private String mstrComponentName = "";
    private String mstrSeparator = "";
    private StringKeyMap<ClsLabelValue> labelValues = new StringKeyMap<ClsLabelValue>();
    private enmFilterFieldType mienType = enmFilterFieldType.STRING;
    private Object value;
    /**
     * Null until setMstrComponentName runs, so load and save should follow it; for filter "Orders"
     * and component "txtDate" the key is "Orders_Filter_txtDate".
     */
    private String settingKey;
    protected ClsTaskReceptor objTaskReceptor = ClsTaskReceptor.getObjInstance();
    /**
     * Field initialisers run in order, so objTaskReceptor is already set when its input and output
     * objects are read here.
     */
    protected ParamReader objInpDTO = objTaskReceptor.getObjInpDTO();
    protected PageContext objOutDTO = objTaskReceptor.getObjOutDTO();
    private ClsOverridableSettings objSettings = ClsOverridableSettings.getObjInstance();
    private String strFilterName;

    public enum enmFilterFieldType {

        STRING,
        DATE,
        DOUBLE,
        ENUM
    }

    public ClsFilterField(String strFilterName) {
        this.strFilterName = strFilterName;
    }

    /**
     * Only null and "" count as empty; a whitespace string or any non-String object counts as
     * filled.
     */
    private boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return value.equals("");
        }
        return false;
    }

    public void addLabelValue(Object value, String label) {
        ClsLabelValue lv = new ClsLabelValue();
        lv.value = value;
        lv.label = label;
        labelValues.add(Integer.toString(labelValues.size()), lv);
    }

    public enmFilterFieldType getMienType() {
        return mienType;
    }

    public String getMstrComponentName() {
        return mstrComponentName;
    }

    public String getMstrSeparator() {
        return mstrSeparator;
    }

    public void load() {
        //Load filter setting
        if (mienType == enmFilterFieldType.DATE) {
            value = objTaskReceptor.datLoadUserSetting(settingKey);
        } else if (mienType == enmFilterFieldType.DOUBLE) {
            value = objTaskReceptor.dblLoadUserSetting(settingKey);
        } else {
            // ENUM and STRING fields are both loaded as strings.
            value = objTaskReceptor.strLoadUserSetting(settingKey);
        }
    }

    public void save() {
        objTaskReceptor.saveUserSetting(settingKey, value);
    }

    public void set() {
        objOutDTO.setFormValue(mstrComponentName, value);
    }

    public void setMienType(enmFilterFieldType mienType) {
        this.mienType = mienType;
    }

    public void setMstrComponentName(String componentName) {
        this.mstrComponentName = componentName;
        this.settingKey = strFilterName + "_Filter_"+componentName;
    }

    public void setMstrSeparator(String mstrSeparator) {
        this.mstrSeparator = mstrSeparator;
    }

    public String strGetEnumeratedLabel(Object value) {
        for (Map.Entry<String, ClsLabelValue> kvpair : labelValues.entrySet()) {
            ClsLabelValue lv = kvpair.getValue();
            // Matching uses equals, so the types must agree: an Integer 1 does not match a stored
            // String "1".
            if (value.equals(lv.value)) {
                return lv.label;
            }
        }
        String strBuilder = "";
        strBuilder += "Unable to find a label for the given value\n";
        strBuilder += "Value: " + value.toString();
        // No matching pair raises a NetworkException that names the unmatched value.
        throw new NetworkException(strBuilder);
    }

    public String strValue() {
        // Reads the live form input, not the held value that load or update fill.
        Object value = objInpDTO.getFormObject(mstrComponentName);
        String result = "";
        if (isEmpty(value)) {
            return "";
        }
        if (mienType == enmFilterFieldType.ENUM) {
            result = strGetEnumeratedLabel(value);
        } else if (mienType == enmFilterFieldType.DATE) {
            DateFormat fmt = new SimpleDateFormat(objSettings.strDateFormat());
            if (value != null) {
                result = fmt.format(value);
            }
        } else if (mienType == enmFilterFieldType.DOUBLE) {
            // DecimalFormat.format(Object) accepts only Number values and throws
            // IllegalArgumentException for anything else.
            NumberFormat formato = new DecimalFormat(objSettings.strCurrencyFormat());
            String leido = formato.format(value);
            result = leido;
        } else {
            // Any other type reaches this cast, so a non-String value here throws
            // ClassCastException.
            result = (String) value;
        }
        // The separator goes before the text, giving for example " - Acme" for a description
        // field.
        return mstrSeparator + result;
    }

    public void update() {
        // Stores the raw form object; save then persists it under settingKey.
        value = objInpDTO.getFormObject(mstrComponentName);
    }

}
