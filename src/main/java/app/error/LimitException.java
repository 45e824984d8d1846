/*
 * ValidationException subtype that also stores a start and end value alongside its message.
 */
package app.error;

public class LimitException extends ValidationException {

    private long start;
    private long end;

    public LimitException(String message, long start, long end){
        super(message);
        this.start = start;
        this.end = end;
    }

}
