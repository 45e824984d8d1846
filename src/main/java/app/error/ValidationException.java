/*
 * Unchecked exception that extends RuntimeException directly, so catching AppException does not
 * catch it.
 */
package app.error;

public class ValidationException extends RuntimeException {

    public ValidationException(String message){
        super(message);
    }

}
