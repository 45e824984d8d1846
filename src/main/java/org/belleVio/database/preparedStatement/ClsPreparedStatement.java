/*
 * Static helpers shared by the prepared statement classes. setObject picks the typed setter from a
 * value's runtime class, and setParameters applies a whole map through it.
 * strFindIncompleteParameter reports a parameter name that has no value, and strSqlPreview builds
 * readable SQL by putting values in place of :name markers.
 */
package org.belleVio.database.preparedStatement;

import app.collection.StringKeyMap;
import app.collection.TypedMap;
import app.core.text.StringUtil;

import java.util.Date;
import java.util.Map;

public class ClsPreparedStatement {
	/**
	 * Checks null first, then Integer, Long, Double, String, Boolean and Date in that order; any
	 * other class, for example Float, throws a RuntimeException naming that class. The boxed
	 * overloads are called, so the target statement decides how each type is stored.
	 */
	public static void setObject (final IntPreparedStatement oPrepStmnt, final String parameterName, final Object oVal) {
		// Establezco los parametros en el PreparedStatement
		if (oVal == null) {
			oPrepStmnt.setNull (parameterName);
		} else if (oVal instanceof Integer) {
			oPrepStmnt.setInt (parameterName, (Integer) oVal);
		} else if (oVal instanceof Long) {
			oPrepStmnt.setLong (parameterName, (Long) oVal);
		} else if (oVal instanceof Double) {
			oPrepStmnt.setDouble (parameterName, (Double) oVal);
		} else if (oVal instanceof String) {
			oPrepStmnt.setString (parameterName, (String) oVal);
		} else if (oVal instanceof Boolean) {
			oPrepStmnt.setBoolean (parameterName, (Boolean) oVal);
		} else if (oVal instanceof Date) {
			oPrepStmnt.setDate (parameterName, (Date) oVal);
		} else {
			throw new RuntimeException ("Unknown data type: " + oVal.getClass ().getName ());
		}
	}

	/**
	 * Populates an IntPreparedStatement with a map of parameters
	 */
	public static void setParameters (final IntPreparedStatement statementp, final StringKeyMap<Object> map) {
		for (final Map.Entry<String, Object> entry : map.entrySet ()) {
			setObject (statementp, entry.getKey (), entry.getValue ());
		}
	}

	/**
	 * Returns the first name, in mapParameters' iteration order, that has no key in mapValues, or
	 * null when every parameter has a value.
	 */
	public static String strFindIncompleteParameter (final Map<String, int []> mapParameters, final TypedMap<String, Object> mapValues) {
		for (final Map.Entry<String, int []> entry : mapParameters.entrySet ()) {
			final String name = entry.getKey ();
			if (!mapValues.containsKey (name))
				return (name);
		}
		return (null);
	}

	/**
	 * Each :name is replaced by [value], so "id = :id" with id set to 5 gives "id = [5]". The
	 * result is only for display and is never executed.
	 */
	public static String strSqlPreview (final String query, final StringKeyMap<Object> parametersp) {
		String sql = query;
		for (final Map.Entry entry : parametersp.entrySet ()) {
			sql = StringUtil.replaceAll (sql, ":" + (String) entry.getKey (), "[" + entry.getValue ().toString () + "]");
		}
		return (sql);
	}
}
