/*
 * AppException subtype built from a message only, with no cause argument.
 */
package app.error;

public class ServerException extends AppException {

    public ServerException(String message) {
        super(message);
    }

}
