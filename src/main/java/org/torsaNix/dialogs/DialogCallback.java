package org.torsaNix.dialogs;

/**
 * Called once a message dialog has been closed.
 */
public interface DialogCallback {
	/**
	 * Runs for OK and for going back alike.
	 */
	void onDismissed();
}
