package web.form;

import app.collection.StringKeyMap;

// ! Request content: form data, extra data and session data.
// ! 请求内容：表单数据、额外数据和会话数据。
public abstract class RequestData {
    /**
     * Each field starts as a fresh empty map, so getters on a new instance never return null
     * unless a setter stores null.
     */
    protected StringKeyMap<Object> formData = new StringKeyMap<Object>();
    protected StringKeyMap<Object> extraData = new StringKeyMap<Object>();
    protected StringKeyMap<Object> sessionData = new StringKeyMap<Object>();

    // ! Gets the content of extra data.
    // ! 获取额外数据的内容。
    public StringKeyMap<Object> getExtraData() {
        return extraData;
    }

    // ! Gets the content of form data.
    // ! 获取表单数据的内容。
    public StringKeyMap<Object> getFormData() {
        return formData;
    }

    // ! Gets the content of session data.
    // ! 获取会话数据的内容。
    public StringKeyMap<Object> getSessionData() {
        return sessionData;
    }

    /**
     * Stores the given map itself, so later changes through either reference are shared.
     */
    public void setExtraData(StringKeyMap<Object> paramData) {
        extraData = paramData;
    }

    public void setFormData(StringKeyMap<Object> formData) {
        this.formData = formData;
    }

    public void setSessionData(StringKeyMap<Object> sessionData) {
        this.sessionData = sessionData;
    }

    @Override
    public String toString() {
        // Sections always appear in the order form, extra, session, each under its own heading
        // line.
        String s = "Form content:\n" + formData.toString();
        s += "\nExtra data content:";
        s += "\n" + extraData.toString();
        s += "\nSession content:";
        s += "\n" + sessionData.toString();
        return s;
    }
}
