package app.callback;

/**
 * Receives the result of a form, dialog or request. Callers hand the result under several names;
 * all of them reach onResult.
 */
public interface ResultHolder<T> {

	void onResult(T result);

	/**
	 * Every alias only passes the result to onResult, so an implementation overrides onResult
	 * alone.
	 */
	default void accept(T result) {
		onResult(result);
	}

	default void setResult(T result) {
		onResult(result);
	}

	default void setValue(T result) {
		onResult(result);
	}

	default void resolve(T result) {
		onResult(result);
	}
}
