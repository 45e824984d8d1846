package org.torsaNix.task;

import app.collection.StringKeyMap;

/**
 * Receives the result of a background task run by TaskRunner, on the main thread.
 */
public interface ResultCallback {
	/**
	 * Runs on the main thread, so it can update views directly.
	 */
	void onResult(StringKeyMap<Object> result);
}
