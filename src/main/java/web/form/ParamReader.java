/*
 * Reads typed values from the form, extra and session maps of a request. Form getters first check
 * the key and, when it is absent, throw an IllegalArgumentException naming the key, the form, the
 * calling class and the method. Extra and session getters pass straight to the StringKeyMap
 * accessors. The primitive form getters reuse the boxed ones, so they keep the key check, then
 * hand FALSE or zero to NullSafe.orDefault as the fallback before unboxing.
 */
package web.form;

import app.report.StackTraces;
import app.collection.StringKeyMap;
import app.util.lang.NullSafe;

public class ParamReader extends RequestData {
    /**
     * Starts empty and is set only by copyFrom, so a reader never copied reports an empty form
     * name in its errors.
     */
    private String formName = "";

    /**
     * Returns the exception instead of throwing it so each getter throws at its own site; the
     * class line comes from StackTraces.getCallerClassName called here, while the method name is
     * taken in the getter.
     */
    private IllegalArgumentException buildMissingComponentException(
        String name,
        String methodName) {

        String s = "The component name cannot be found.";
        s += "\nComponent name: " + name;
        s += "\nContainer form name: " + this.formName;
        s += "\nClass: " + StackTraces.getCallerClassName();
        s += "\nMethod: " + methodName;
        return new IllegalArgumentException(s);
    }
       
    public String getFormString(String key) {
        // containsKey separates an absent key, which throws, from a key stored with a null or
        // empty value, which still reaches strGet.
        if(!formData.containsKey(key)) {
            throw buildMissingComponentException(
                key,
                StackTraces.getCallerMethodName());
        }
        return formData.strGet(key);
    }

    public String getExtraString(String key) {
        return extraData.strGet(key);
    }

    public String getSessionString(String key) {
        return sessionData.strGet(key);
    }

    public boolean getFormBoolean(String key) {
        return NullSafe.orDefault(
            getFormBooleanObject(key),
            Boolean.FALSE).booleanValue();
    }

    public boolean getExtraBoolean(String key) {
        return extraData.blnGet(key);
    }

    public boolean getSessionBoolean(String key) {
        return sessionData.blnGet(key);
    }

    public Boolean getFormBooleanObject(String key) {
        if(!formData.containsKey(key)) {
            throw buildMissingComponentException(
                key,
                StackTraces.getCallerMethodName());
        }
        return formData.blnObjGet(key);
    }

    public Boolean getExtraBooleanObject(String key) {
        return extraData.blnObjGet(key);
    }

    public StringKeyMap getExtraMap(String key) {
        return extraData.cltGetStringKey(key);
    }

    public double getFormDouble(String key) {
        return NullSafe.orDefault(getFormDoubleObject(key), 0d).doubleValue();
    }

    public Double getFormDoubleObject(String key) {
        if(!formData.containsKey(key)) {
            throw buildMissingComponentException(
                key,
                StackTraces.getCallerMethodName());
        }
        return formData.dblObjGet(key);
    }

    public String getFormName() {
        return formName;
    }

    public int getFormInt(String key) {
        return NullSafe.orDefault(getFormIntegerObject(key), 0).intValue();
    }

    public int getExtraInt(String key) {
        return extraData.intGet(key);
    }

    public Integer getFormIntegerObject(String key) {
        if(!formData.containsKey(key)) {
            throw buildMissingComponentException(
                key,
                StackTraces.getCallerMethodName());
        }
        return formData.intObjGet(key);
    }

    public Integer getExtraIntegerObject(String key) {
        return extraData.intObjGet(key);
    }

    public Integer getSessionIntegerObject(String key) {
        return sessionData.intObjGet(key);
    }

    /**
     * There is no primitive variant here as for int and double; the boxed Long from lngObjGet is
     * returned as it comes.
     */
    public Long getFormLong(String key) {
        if(!formData.containsKey(key))  {
            throw buildMissingComponentException(
                key,
                StackTraces.getCallerMethodName());
        }
        return formData.lngObjGet(key);
    }

    public Object getFormObject(String key) {
        if(!formData.containsKey(key))  {
            throw buildMissingComponentException(
                key,
                StackTraces.getCallerMethodName());
        }
        return formData.get(key);
    }

    public Object getExtraObject(String key) {
        return extraData.get(key);
    }

    public ItemSequence getFormSequence(String key) {
        if(!formData.containsKey(key))  {
            throw buildMissingComponentException(
                key,
                StackTraces.getCallerMethodName());
        }
        // After the key check passes, the cast throws ClassCastException when the stored value is
        // not an ItemSequence.
        return (ItemSequence) formData.get(key);
    }

    /**
     * Assigns the other reader's map references rather than copying entries, so later writes
     * through either reader show in both.
     */
    public void copyFrom(ParamReader paramData) {
        formData = paramData.getFormData();
        extraData = paramData.getExtraData();
        sessionData = paramData.getSessionData();
        formName = paramData.getFormName();
    }
}
