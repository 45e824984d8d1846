/*
 * TypedMap keyed by strings; cltGetStringKey casts a strict lookup to StringKeyMap.
 */
package app.collection;

public class StringKeyMap<T_VALUE> extends TypedMap<String, T_VALUE> {

	@SuppressWarnings("unchecked")
	public StringKeyMap cltGetStringKey(String i_refKey) {
		return (StringKeyMap) get(i_refKey);
	}

}
