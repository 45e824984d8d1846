/*
 * An AppException subtype that passes a message, and optionally a cause, straight to its parent
 * constructors.
 */
package org.belleVio.exceptions;

import app.error.AppException;

public class ItfSqlException extends AppException {
    public ItfSqlException(String str) {
        super(str);
    }

    public ItfSqlException(String str, Throwable err) {
        super(str, err);
    }
}
