/*
 * Adds the request target (URL, target, encoding and method) to the form, extra and session maps
 * inherited from RequestData. Setters and the two upsert helpers fill it in; clear resets all four
 * strings to empty and swaps in fresh maps.
 */
package web.form;

import app.collection.StringKeyMap;
import app.core.text.StringUtil;

// ! Request target and content: form data, extra data, session data.
// ! 请求目标和内容：表单数据、额外数据、会话数据。
public class PageContext extends RequestData {
    // ! Address to send the request.
    // ! 地址以发送请求。
    private String url = "";
    private String target = "";
    private String encoding = "";
    private String method = "";

    public boolean hasEncoding() {
        return !StringUtil.isEmpty(encoding);
    }

    public boolean hasUrl() {
        return !StringUtil.isEmpty(url);
    }

    public String getTarget() {
        return target;
    }

    public String getMethod() {
        return method;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getUrl() {
        return url;
    }

    public void clear() {
        url = "";
        encoding = "";
        target = "";
        method = "";
        // New maps are assigned rather than emptied, so a map obtained earlier through getFormData
        // keeps its old entries and is no longer attached to this context.
        formData = new StringKeyMap<Object>();
        extraData = new StringKeyMap<Object>();
        sessionData = new StringKeyMap<Object>();
    }

    public void setFormValue(String key, Object value) {
        // Chooses set for an existing key and add for a new one, so one call works whether or not
        // the key is already present.
        if(formData.containsKey(key)) {
            formData.set(key, value);
        }
        else {
            formData.add(key, value);
        }
    }

    public void setExtraValue(String key, Object value) {
        if(extraData.containsKey(key)) {
            extraData.set(key, value);
        }
        else {
            extraData.add(key, value);
        }
    }

    // ! Request method.
    // ! 请求方法。
    public void setMethod(String value) {
        method = value;
    }

    // ! Form encoding.
    // ! 表单编码。
    public void setEncoding(String value) {
        encoding = value;
    }

    public void setUrl(String value) {
        url = value;
    }
}
