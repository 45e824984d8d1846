package app.core.data;

import app.core.lifecycle.Disposable;

/**
 * A recordset is a resource: it is disposed once read.
 */
public interface BaseRecordset extends Disposable {

	/**
	 * Whether this recordset has already been given back by dispose.
	 */
	boolean isDisposed();

}
