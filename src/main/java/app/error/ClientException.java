/*
 * AppException subtype built from a message only, with no cause argument.
 */
package app.error;

public class ClientException extends AppException {

    public ClientException(String message) {
        super(message);
    }

}
