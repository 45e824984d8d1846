/*
 * Mutable box with a public value field that starts as null.
 */
package app.holder;

public class Holder<T_OBJECT> {
	public T_OBJECT value;

	public Holder() {
		value = null;
	}
}
