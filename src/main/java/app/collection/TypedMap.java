/*
 * Insertion-ordered map with strict lookups: get throws ServerException for an absent key, so a
 * stored null and a missing key stay distinguishable, and objUnsafeGet skips that check. Typed
 * getters cast the looked-up value and wrap cast failures in an AppException naming the key. The
 * primitive forms unbox, while the SuppressingNull forms replace a stored null with a default. add
 * refuses duplicate keys and set only replaces existing ones.
 */
package app.collection;

import app.error.AppException;
import app.error.ClientException;
import app.error.ErrorReporter;
import app.error.ServerException;
import app.core.text.StringUtil;
import app.util.lang.NullSafe;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class TypedMap<T_KEY, T_VALUE> extends LinkedHashMap<T_KEY, T_VALUE> {

	/**
	 * Null keys are allowed by LinkedHashMap, so error messages render them as [NULL].
	 */
	private String keyToString(Object i_refKey) {
		String strKey;
		if (i_refKey == null) {
			strKey = "[NULL]";
		} else {
			strKey = i_refKey.toString();
		}
		return strKey;
	}

	public void add(T_KEY i_refKey, T_VALUE i_refItem) {
		// A duplicate key throws instead of silently overwriting; use set or the inherited put to
		// replace a value.
		if (this.containsKey(i_refKey)) {
			throw new ClientException("Key already exist. Key name: " + i_refKey);
		} else {
			this.put(i_refKey, i_refItem);
		}
	}

	public boolean blnGet(T_KEY i_refKey) {
		// Auto-unboxing: a key mapped to null throws NullPointerException here, whereas
		// blnGetSuppressingNull returns false.
		return blnObjGet(i_refKey);
	}

	public boolean blnGetSuppressingNull(T_KEY i_refKey) {
		return NullSafe.coalesce(blnObjGet(i_refKey), false);
	}

	public Boolean blnObjGet(T_KEY i_refKey) {
		Boolean blnItem;
		try {
			// No conversion takes place: a stored String "true" fails the cast, and the catch
			// rethrows it with the key and a cause report.
			blnItem = (Boolean) get(i_refKey);
		} catch (Exception e) {
			String strCause = "Unexpected error trying to return a boolean value\nKey: " + keyToString(i_refKey);
			strCause += "\n";
			strCause += "\n" + ErrorReporter.buildCauseReport(e);
			throw new AppException(strCause, e);
		}
		return blnItem;
	}

	public TypedMap cltGet(T_KEY i_refKey) {
		TypedMap cltItem;
		try {
			cltItem = (TypedMap) get(i_refKey);
		} catch (Exception e) {
			String strCause = "Unexpected error trying to return a ClsCollection value\nKey: "
					+ keyToString(i_refKey);
			strCause += "\n";
			strCause += "\n" + ErrorReporter.buildCauseReport(e);
			throw new AppException(strCause, e);
		}
		return cltItem;
	}

	public void copyTo(Object i_cltDestination) {
		// Unchecked cast; a destination that is not a TypedMap throws ClassCastException before
		// anything is cleared.
		copyTo((TypedMap<T_KEY, T_VALUE>) i_cltDestination);
	}

	public Date datGet(T_KEY i_refKey) {
		Date datItem;
		try {
			datItem = (Date) get(i_refKey);
		} catch (Exception e) {
			String strCause = "Unexpected error trying to return a Date value\nKey: " + keyToString(i_refKey);
			strCause += "\n";
			strCause += "\n" + ErrorReporter.buildCauseReport(e);
			throw new AppException(strCause, e);
		}
		return datItem;
	}

	public double dblGet(T_KEY i_refKey) {
		return dblObjGet(i_refKey);
	}

	public double dblGetSuppressingNull(T_KEY i_refKey) {
		return NullSafe.coalesce(dblObjGet(i_refKey), 0d);
	}

	public Double dblObjGet(T_KEY i_refKey) {
		Double dblItem;
		try {
			dblItem = (Double) get(i_refKey);
		} catch (Exception e) {
			String strCause = "Unexpected error trying to return a Double value\nKey: " + keyToString(i_refKey);
			strCause += "\n";
			strCause += "\n" + ErrorReporter.buildCauseReport(e);
			throw new AppException(strCause, e);
		}
		return dblItem;
	}

	@Override
	public T_VALUE get(Object i_refKey) {
		return objSafeGet(i_refKey);
	}

	public T_VALUE getFirst() {
		if (size() == 0) {
			throw new AppException("There are no elements to retrieve");
		} else {
			// LinkedHashMap keeps insertion order, so this is the value of the earliest added key
			// still present.
			return values().iterator().next();
		}
	}

	public int intGet(T_KEY i_refKey) {
		return intObjGet(i_refKey);
	}

	public int intGetSuppressingNull(T_KEY i_refKey) {
		return NullSafe.coalesce(intObjGet(i_refKey), 0);
	}

	public Integer intObjGet(T_KEY i_refKey) {
		Integer intItem;
		try {
			intItem = (Integer) get(i_refKey);
		} catch (Exception e) {
			String strCause = "Unexpected error trying to return a int value\nKey: " + keyToString(i_refKey);
			strCause += "\n";
			strCause += "\n" + ErrorReporter.buildCauseReport(e);
			throw new AppException(strCause, e);
		}
		return intItem;
	}

	public long lngGet(T_KEY i_refKey) {
		return lngObjGet(i_refKey);
	}

	public long lngGetSuppressingNull(T_KEY i_refKey) {
		return NullSafe.coalesce(lngObjGet(i_refKey), 0L);
	}

	public Long lngObjGet(T_KEY i_refKey) {
		Long lngItem;
		try {
			lngItem = (Long) get(i_refKey);
		} catch (Exception e) {
			String strCause = "Unexpected error trying to return a long value\nKey: " + keyToString(i_refKey);
			strCause += "\n";
			strCause += "\n" + ErrorReporter.buildCauseReport(e);
			throw new AppException(strCause, e);
		}
		return lngItem;
	}

	@SuppressWarnings("unchecked")
	public T_VALUE objSafeGet(Object i_refKey) {
		// Uses containsKey rather than a null test, so a key stored with value null passes and
		// returns null.
		if (!this.containsKey(i_refKey)) {
			throw new ServerException("Key not found: " + keyToString(i_refKey));
		}
		return (T_VALUE) super.get(i_refKey);
	}

    public T_VALUE objUnsafeGet(Object i_refKey) {
        // A plain lookup: an absent key and a null-valued key both return null.
        return super.get(i_refKey);
    }

	public void set(T_KEY i_refKey, T_VALUE i_refItem) {
		// Only an existing key can be replaced; an absent key throws ClientException.
		if (!this.containsKey(i_refKey)) {
			throw new ClientException("Key already exist. Key name: " + i_refKey);
		} else {
			this.put(i_refKey, i_refItem);
		}
	}

	public String strGet(T_KEY i_refKey) {
		String strItem;
		try {
			strItem = (String) get(i_refKey);
		} catch (Exception e) {
			String strCause = "Unexpected error trying to return a String value\nKey: " + keyToString(i_refKey);
			strCause += "\n";
			strCause += "\n" + ErrorReporter.buildCauseReport(e);
			throw new AppException(strCause, e);
		}
		return strItem;
	}

	public String strGetSuppressingEmpty(T_KEY i_refKey, String i_strSuppressor) {
		return StringUtil.defaultIfEmpty(strGet(i_refKey), i_strSuppressor);
	}

	public String strGetSuppressingNull(T_KEY i_refKey) {
		// A stored null becomes ""; an absent key still throws from get.
		return NullSafe.coalesce(strGet(i_refKey), "");
	}

	public String strNllGet(T_KEY i_refKey) {
		return strGet(i_refKey);
	}

	public String toString() {
		StringBuilder strReport = new StringBuilder();
		strReport.append("<ClsCollection>");
		for (Map.Entry<T_KEY, T_VALUE> e : this.entrySet()) {
			strReport.append("\n<ELEMENT key=\"");
			// Keys containing PASSWORD in any case, such as userPassword, print asterisks instead
			// of their value.
			String keyName = e.getKey().toString();
			strReport.append(keyName);
			strReport.append("\">");
			strReport.append("\n"
					+ (keyName.toUpperCase().contains("PASSWORD") ? "**********" : e.getValue() == null ? "[NULL]"
							: e.getValue().toString()));
			strReport.append("\n</ELEMENT>");
		}
		strReport.append("\n</ClsCollection>");
		return strReport.toString();
	}

	public void copyTo(TypedMap<T_KEY, T_VALUE> i_cltDestination) {
		// The destination is emptied first and loses its old entries, so add's duplicate check
		// cannot trip, and the source order is kept.
		i_cltDestination.clear();
		for (Map.Entry<T_KEY, T_VALUE> e : this.entrySet()) {
			i_cltDestination.add(e.getKey(), e.getValue());
		}
	}

	public double dblGetSuppressingNull(T_KEY i_refKey, double i_dblSupressor) {
		// Caller-chosen default: a stored null with suppressor 1.5 returns 1.5.
		return NullSafe.coalesce(dblObjGet(i_refKey), i_dblSupressor);
	}

	public String strGetSuppressingNull(T_KEY i_refKey, String i_strSuppressor) {
		return NullSafe.coalesce(strGet(i_refKey), i_strSuppressor);
	}

}
