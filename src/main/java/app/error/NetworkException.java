/*
 * AppException subtype built from a message only, with no cause argument.
 */
package app.error;

public class NetworkException extends AppException {

    public NetworkException(String message){
        super(message);
    }

}
