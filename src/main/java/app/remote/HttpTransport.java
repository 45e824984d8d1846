/*
 * Sends a parameter map to a URL and returns the map decoded from the response, using the same
 * MapSerializer in both directions. executeWithFile serializes the parameters to UTF-8, encrypts
 * them with KeyedTeaCipher when a key is set, and posts them through a synchronous HttpRequest. It
 * then reads the reply and closes the stream. The shorter execute variants pass null for the
 * parameters or the file. A separate static HEAD probe reports whether a URL answers 200.
 */
package app.remote;

import app.collection.StringKeyMap;
import app.crypto.KeyedTeaCipher;
import app.error.AppException;
import app.core.text.StringUtil;
import app.xml.mapping.MapSerializer;
import app.xml.mapping.XmlMapSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpTransport {

    /**
     * Writes the outgoing parameters and reads the reply, so both sides must use the same format.
     */
    private MapSerializer client;
    /**
     * Encryption happens only when StringUtil.hasText accepts this key.
     */
    private String encryptKey = "";
    private int connectTimeout = 0;
    private int readTimeout = 0;

    public HttpTransport(MapSerializer client){
        this.client = client;
    }

    /**
     * Throws AppException on a bad URL or a connection failure instead of returning false, so
     * false means only that the server answered with another status.
     */
    public static boolean checkUrlExists(String httpUrlString) {
        URL httpUrl;
        try {
            httpUrl = new URL(httpUrlString);
        } catch (MalformedURLException e) {
            throw new AppException(
                "Unexpected error trying to process the URL" +
                    "\nURL: " + httpUrlString,
                e);
        }
        HttpURLConnection con;
        try {
            con = (HttpURLConnection) httpUrl.openConnection();
        } catch (IOException e) {
            throw new AppException(
                "Unexpected error trying to open the connection" +
                    "\nURL: " + httpUrlString,
                e);
        }
        // Without this a redirect would be followed, and the final page's status would be reported
        // instead of this URL's.
        con.setInstanceFollowRedirects(false);
        try {
            con.setRequestMethod("HEAD");
        } catch (ProtocolException e) {
            throw new AppException(
                "The protocol HEAD is not supported by the server" +
                    "\nURL: " + httpUrlString,
                e);
        }
        int responseCode;
        try {
            responseCode = con.getResponseCode();
        } catch (IOException e) {
            throw new AppException(
                "Unexpected error trying to get the response code" +
                    "\nURL: " + httpUrlString,
                e);
        }
        // Any other status returns false, including other 2xx codes and 3xx redirects.
        return responseCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * The default transport reads and writes XML maps.
     */
    public static HttpTransport create() {
        XmlMapSerializer xmlMapSerializer = new XmlMapSerializer();
        return new HttpTransport(xmlMapSerializer);
    }

    /**
     * The fourth argument carries the "S"/"N" flag that HttpRequest sends as encrypted_input;
     * timeouts are in milliseconds.
     */
    private InputStream openStream(String page, String serializedInput, File file, String encryptedInput) {
        HttpRequest connection = new HttpRequest();
        connection.setUrl(page);
        connection.setSerializedInput(serializedInput);
        connection.setEncryptedInput(encryptedInput);
        connection.setImage(file);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection.executeSync();
    }

    /**
     * With no parameters and no file, HttpRequest has no body and issues a GET.
     */
    public StringKeyMap<Object> execute(String page) {
        return this.executeWithParams(page, null);
    }

    public StringKeyMap<Object> executeWithParams(String page, StringKeyMap<Object> nodeParameters) {
        return this.executeWithFile(page, nodeParameters, null);
    }

    /**
     * When a file is given, the request is multipart, and the encryption flag is not transmitted,
     * although the parameters may still be encrypted.
     */
    public StringKeyMap<Object> executeWithFile(String page, StringKeyMap<Object> clientParameters, File file) {
        // Stays "N" unless the parameters are both present and encrypted.
        String encrypt = "N";
        String serializedInput;
        if (clientParameters != null) { // Serialize parameters
            ByteArrayOutputStream first = new ByteArrayOutputStream();
            client.write(clientParameters, first);
            try {
                serializedInput = first.toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new AppException(
                    "Error trying to transform the serialized parameters into String",
                    e);
            }
            // If the encryption key is set, then we encrypt the string
            if (StringUtil.hasText(encryptKey)) {
                KeyedTeaCipher cipher1 = new KeyedTeaCipher();
                // A large string is encrypted too; HttpRequest sends it in chunks
                cipher1.setKey(encryptKey);
                serializedInput = cipher1.encryptToString(serializedInput);
                // Marks the body as ciphertext for the server.
                encrypt = "S";
            }
        } else {
            serializedInput = null;
        }

        // Actual HTTP Connection
        InputStream inputStream = openStream(page, serializedInput, file, encrypt);

        // Deserialize returned values
        StringKeyMap<Object> serializerOutput = client.read(inputStream);
        // Closed only after read, because executeSync hands over the live response body.
        try {
            inputStream.close();
        } catch (IOException e) {
            throw new AppException("Error trying to close an InputStream", e);
        }
        return serializerOutput;
    }

    /**
     * Milliseconds, copied into each HttpRequest created afterwards.
     */
    public void setConnectTimeout(int connectTimeout){
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout){
        this.readTimeout = readTimeout;
    }

    public void setEncryptKey(String encryptKey)
    {
        this.encryptKey = encryptKey;
    }

}
