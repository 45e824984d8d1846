/*
 * Static checks that throw AssertionError when a condition fails. That is an Error rather than an
 * Exception, so catch blocks for Exception do not stop it. checkNotNull builds its message from
 * the given name.
 */
package app.error;

public class Preconditions {

    public static void check(boolean assertion, String errorMessage){
        if (!assertion) {
            throw new AssertionError(errorMessage);
        }
    }

    public static void checkNotNull(Object object, String objectName){
        check(object != null, objectName + " cannot be null");
    }

}
