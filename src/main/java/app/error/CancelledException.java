/*
 * AppException subtype that always carries the fixed message about a cancelled background process.
 */
package app.error;

public class CancelledException extends AppException {

    public CancelledException() {
        super("Background process cancelled");
    }

}
