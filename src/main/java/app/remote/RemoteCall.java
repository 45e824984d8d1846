/*
 * Sends one HTTP request per execute call to the base URL joined with a page reference. Persistent
 * session values, per-call inputs and an optional file are wrapped in a single map handed to
 * HttpTransport. The reply is checked for server error and validation keys; otherwise its output
 * map is kept so the typed getters can read it. Inputs and file are cleared after every call,
 * while session values, timeouts, base URL and encryption key stay for later calls.
 */
package app.remote;

import app.collection.StringKeyMap;
import app.error.AppException;
import app.error.ValidationException;
import app.core.net.UrlHelper;
import app.util.lang.NullSafe;

import java.io.File;
import java.util.Date;

public class RemoteCall {

    HttpTransport transport;
    private StringKeyMap sessionValues = new StringKeyMap<>();
    /**
     * Cleared by reset after each execute, so inputs must be added again before every call.
     */
    private StringKeyMap<Object> inputValues = new StringKeyMap<>();
    /**
     * Set only by a successful execute, so an execute that throws leaves the previous call's
     * output in place.
     */
    private StringKeyMap<Object> response;
    private File file = null;
    private int connectTimeout = 10000;
    private int readTimeout = 20000;
    private String baseUrl;

    public RemoteCall() {
        this.transport = HttpTransport.create();
    }

    private void reset() {
        inputValues = new StringKeyMap<>();
        file = null;
    }

    public void addInput(String key, Object value){
        inputValues.add(key, value);
    }

    public void addSessionValue(String key, Object value){
        sessionValues.add(key, value);
    }

    public boolean hasOutput(String key){
        return response.containsKey(key);
    }

    public StringKeyMap<Object> getOutputMap(String key){
        return (StringKeyMap) response.get(key);
    }

    public Date getDate(String key){
        return response.datGet(key);
    }

    public void execute(String pageRef){
        this.executeWithTimeouts(pageRef, connectTimeout, readTimeout);
    }

    /**
     * The given timeouts are applied to the transport, which keeps them until the next execute
     * sets its own.
     */
    public void executeWithTimeouts(String pageRef, int connectTimeout, int readTimeout) {
        transport.setConnectTimeout(connectTimeout);
        transport.setReadTimeout(readTimeout);
        StringKeyMap<Object> objectMap = new StringKeyMap<>();
        objectMap.add("cltSession", sessionValues);
        objectMap.add("cltInputValues", inputValues);
        String httpURL = baseUrl + pageRef;
        StringKeyMap<Object> fileInput;
        try {
            fileInput = transport.executeWithFile(httpURL, objectMap, file);
        } finally {
            reset();
        }
        if (fileInput.containsKey("strError")) {
            String errorText = "Error detected while executing a remote HTTP call." +
                "\nServer error: " + fileInput.strGet("strError") +
                "\nPage: " + pageRef;
            // The echoed input is added only when the reply includes it and it is non-null.
            if (fileInput.containsKey("cltInput") && fileInput.cltGet("cltInput") != null) {
                errorText += "\nHTTP Input: " + fileInput.cltGet("cltInput").toString();
            }
            throw new AppException(errorText);
        }
        if (fileInput.containsKey("strValidation")) {
            String message = fileInput.strGet("strValidation");
            throw new ValidationException(message);
        }
        response = fileInput.cltGetStringKey("cltOutputValues");
    }

    public int getInt(String key){
        Integer value = response.intObjGet(key);
        // A missing or null value reads as 0, so a stored 0 cannot be told apart from absence.
        return NullSafe.orDefault(value, 0);
    }

    public Object getObject(String key){
        return response.get(key);
    }

    public void setFile(File file){
        this.file = file;
    }

    public void setConnectTimeout(int connectTimeout){
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout){
        this.readTimeout = readTimeout;
    }

    public void setSessionValue(String key, Object value){
        sessionValues.set(key, value);
    }

    public void setEncryptKey(String encryptKey){
        transport.setEncryptKey(encryptKey);
    }

    public void setBaseUrl(String baseUrl){
        this.baseUrl = UrlHelper.normalizeUrl(baseUrl);
    }

    public String getString(String key){
        return response.strGet(key);
    }

}
