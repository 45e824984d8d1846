/*
 * AppException subtype accepting a message, with or without an underlying cause.
 */
package app.error;

public class ConfigException extends AppException {

    public ConfigException(String message, Throwable cause){
        super(message, cause);
    }

    public ConfigException(String message){
        super(message);
    }

}
