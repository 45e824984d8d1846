/*
 * Runs data-changing SQL on an Android SQLite database through a compiled SQLiteStatement with
 * named parameters. The constructor rewrites each :name outside quotes into a ? and compiles the
 * result once. Setters then bind values on that compiled statement at every position the name
 * occupies, while keeping a name-to-value map for the toString preview. executeUpdate and
 * executeInsert run the statement with whatever is bound at that moment, so values can be rebound
 * and the statement run again until close is called. SQLite errors become AppException when
 * compiling or binding, and ItfSqlException when executing.
 */
package org.belleVio.database.preparedStatement;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.report.StackTraces;
import app.collection.StringKeyMap;
import app.error.AppException;
import app.core.text.StringUtil;
import app.core.text.date.DateUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.belleVio.database.recordset.IntRecordset;
import org.belleVio.exceptions.ItfSqlException;

public class ClsPreparedUpdate implements IntPreparedStatement {
	/**
	 * Original SQL with its :name markers, used for previews and error messages.
	 */
	private final String sql;

	/**
	 * Compiled once in the constructor and reused by every execute call until close releases it.
	 */
	private final SQLiteStatement statement;

	/**
	 * Maps each name to its one-based bind positions, so "a = :v OR b = :v" maps v to {1, 2}.
	 */
	private final Map<String, int []> paramIndexes = new HashMap<String, int []> ();

	/**
	 * Values set so far, read only by toString and cltGetParameters; binding never reads from it.
	 */
	private final StringKeyMap<Object> parameters = new StringKeyMap<Object> ();

	/**
	 * Becomes true only after statement.close returns without error.
	 */
	private boolean closed = false;

	public ClsPreparedUpdate (final SQLiteDatabase database, final String sql) {
		this.sql = sql;
		// Parsing has to come before compiling, because SQLite only accepts the ? form.
		final String query = parseNamedParameters (sql, paramIndexes);
		try {
			// An SQL error found while compiling arrives as SQLException and is rethrown as
			// AppException carrying the original SQL.
			statement = database.compileStatement (query);
		} catch (final SQLException ex) {
			String sTmp = "Unexpected error trying to prepare a SQL statement.";
			sTmp += "\n" + "SQL: " + sql;
			sTmp += "\n";
			sTmp += "\n" + "System error: ";
			sTmp += "\n" + ex.toString ();
			throw new AppException (sTmp, ex);
		}
	}

	/**
	 * Throws IllegalArgumentException for a name that does not appear in the SQL; the binding
	 * setters call it before they bind.
	 */
	private int[] getParameterIndexes (final String paramName) {
		final int [] indexes = paramIndexes.get (paramName);
		if (indexes == null) {
			String sTmp = "Parameter name does not exist.";
			sTmp += "\n" + "Parameter name: " + paramName;
			sTmp += "\n" + "Sql: " + sql;
			throw new IllegalArgumentException (sTmp);
		}
		return indexes;
	}

	/**
	 * Same scan as the local query class, except that positions are counted from 1. Quoted text is
	 * copied untouched, and each :name outside quotes becomes a single ?. It is static, so it
	 * fills the map passed in and touches no fields.
	 */
	private static String parseNamedParameters (final String query, final Map paramIndexes) {
		final int length = query.length ();
		final StringBuilder parsed = new StringBuilder (length);
		boolean inSingleQuote = false;
		boolean inDoubleQuote = false;
		// SQLite bind indexes start at 1
		int index = 1;

		for (int i = 0; i < length; i++) {
			char c = query.charAt (i);
			if (inSingleQuote) {
				if (c == '\'') {
					inSingleQuote = false;
				}
			} else if (inDoubleQuote) {
				if (c == '"') {
					inDoubleQuote = false;
				}
			} else {
				if (c == '\'') {
					inSingleQuote = true;
				} else if (c == '"') {
					inDoubleQuote = true;
				} else if (c == ':' && i + 1 < length && java.lang.Character.isJavaIdentifierStart (query.charAt (i + 1))) {
					int j = i + 2;
					while (j < length && java.lang.Character.isJavaIdentifierPart (query.charAt (j))) {
						j++;
					}
					final String name = query.substring (i + 1, j);
					c = '?'; // replace the parameter with a question mark
					// Adding the name length, plus the loop increment, moves past the whole :name,
					// so only one ? is emitted for it.
					i += name.length (); // skip past the end of the parameter

					List indexList = (List) paramIndexes.get (name);
					if (indexList == null) {
						indexList = new LinkedList ();
						paramIndexes.put (name, indexList);
					}
					indexList.add (Integer.valueOf (index));
					index++;
				}
			}
			parsed.append (c);
		}

		// replace the lists of Integer objects with arrays of ints
		for (final Object entry : paramIndexes.entrySet ()) {
			// After this loop every value is an int[], which is what the typed paramIndexes field
			// and getParameterIndexes expect, although the raw Map held Lists while parsing ran.
			final Map.Entry e = (Map.Entry) entry;
			final List list = (List) e.getValue ();
			final int [] intList = new int [list.size ()];
			int i = 0;
			for (final Object listEntry : list) {
				intList[i++] = ((Integer) listEntry).intValue ();
			}
			e.setValue (intList);
		}

		return parsed.toString ();
	}

	@Override
	public void clearParameters () {
		try {
			// Resets every bound position on the compiled statement; the preview map is cleared
			// only after that succeeds.
			statement.clearBindings ();
		} catch (final SQLException ex) {
			String sTmp = "Unexpected error in object ClsPreparedStatement.";
			sTmp += "\n" + "Method: " + StackTraces.getCallerMethodName ();
			sTmp += "\n";
			sTmp += "\n" + "System error: ";
			sTmp += "\n" + ex.toString ();
			throw new AppException (sTmp, ex);
		}
		parameters.clear ();
	}

	public void close () {
		try {
			statement.close ();
		} catch (final SQLException ex) {
			String sTmp = "Unexpected error in object ClsPreparedStatement.";
			sTmp += "\n" + "Method: " + StackTraces.getCallerMethodName ();
			sTmp += "\n";
			sTmp += "\n" + "System error: ";
			sTmp += "\n" + ex.toString ();
			throw new AppException (sTmp, ex);
		}
		// Set only after a successful close, so a failed close leaves isClosed returning false.
		closed = true;
	}

	@Override
	public StringKeyMap<Object> cltGetParameters () {
		return (parameters);
	}

	public long executeInsert () {
		try {
			// Runs the statement with the current bindings and returns the row ID that
			// SQLiteStatement.executeInsert reports.
			final long keyId = statement.executeInsert ();
			return keyId;
		} catch (final SQLException ex) {
			String sTmp = "Unexpected error in object ClsPreparedStatement.";
			sTmp += "\n" + "Query executed:";
			sTmp += "\n" + this.toString ();
			sTmp += "\n";
			sTmp += "\n" + "System error: ";
			sTmp += "\n" + ex.toString ();
			// The message includes the preview with values substituted, not the ? form.
			throw new ItfSqlException (sTmp, ex);
		}
	}

	@Override
	public IntRecordset executeQuery () {
		throw new RuntimeException ("This is not a query, but an update sentence.\nSQL: " + sql);
	}

	@Override
	public int executeUpdate () {
		try {
			// Returns the number of rows changed, as executeUpdateDelete reports it.
			final int nRows = statement.executeUpdateDelete ();
			return nRows;
		} catch (final SQLException ex) {
			String sTmp = "Unexpected error in object ClsPreparedStatement.";
			sTmp += "\n" + "Query executed:";
			sTmp += "\n" + this.toString ();
			sTmp += "\n";
			sTmp += "\n" + "System error: ";
			sTmp += "\n" + ex.toString ();
			throw new ItfSqlException (sTmp, ex);
		}
	}

	/**
	 * Binding directly on the returned statement bypasses the parameters map, so toString would
	 * then no longer show what is actually bound.
	 */
	public SQLiteStatement getStatement () {
		return statement;
	}

	public boolean isClosed () {
		return closed;
	}

	/**
	 * Binds the same byte array at every position of the name and records the array itself in the
	 * preview map.
	 */
	public void setBlob (final String name, final byte [] value) {
		final int [] indexes = getParameterIndexes (name);
		parameters.put (name, value);
		for (final int index : indexes) {
			try {
				statement.bindBlob (index, value);
			} catch (final SQLException ex) {
				String sTmp = "Unexpected error in object ClsPreparedStatement.";
				sTmp += "\n" + "Method: " + StackTraces.getCallerMethodName ();
				sTmp += "\n";
				sTmp += "\n" + "System error: ";
				sTmp += "\n" + ex.toString ();
				throw new AppException (sTmp, ex);
			}
		}
	}

	@Override
	public void setBoolean (final String name, final boolean value) {
		final int [] indexes = getParameterIndexes (name);
		parameters.put (name, value);

		for (final int index : indexes) {
			try {
				// Booleans are bound as the integers 1 or 0.
				statement.bindLong (index, value ? 1 : 0);
			} catch (final SQLException ex) {
				String sTmp = "Unexpected error in object ClsPreparedStatement.";
				sTmp += "\n" + "Method: " + StackTraces.getCallerMethodName ();
				sTmp += "\n";
				sTmp += "\n" + "System error: ";
				sTmp += "\n" + ex.toString ();
				throw new AppException (sTmp, ex);
			}
		}
	}

	@Override
	public void setDate (final String name, final java.util.Date value) {
		// The Date is recorded before the null check; for null, setNull then replaces that entry
		// with "_NULL_".
		parameters.put (name, value);
		if (value == null) {
			setNull (name);
		} else {
			// format it to the sql date format
			final String date = DateUtil.formatDate (value);
			// The date is formatted once, and that same string is bound at every position of the
			// name.
			final int [] indexes = getParameterIndexes (name);
			for (final int index : indexes) {
				try {
					statement.bindString (index, date);
				} catch (final SQLException ex) {
					String sTmp = "Unexpected error in object ClsPreparedStatement.";
					sTmp += "\n" + "Method: " + StackTraces.getCallerMethodName ();
					sTmp += "\n";
					sTmp += "\n" + "System error: ";
					sTmp += "\n" + ex.toString ();
					throw new AppException (sTmp, ex);
				}
			}
		}
	}

	@Override
	public void setDouble (final String name, final double value) {
		final int [] indexes = getParameterIndexes (name);
		this.parameters.put (name, value);
		for (final int index : indexes) {
			try {
				statement.bindDouble (index, value);
			} catch (final SQLException ex) {
				String sTmp = "Unexpected error in object ClsPreparedStatement.";
				sTmp += "\n" + "Method: " + StackTraces.getCallerMethodName ();
				sTmp += "\n";
				sTmp += "\n" + "System error: ";
				sTmp += "\n" + ex.toString ();
				throw new AppException (sTmp, ex);
			}
		}
	}

	@Override
	public void setInt (final String name, final int value) {
		// The int widens to long and is bound through bindLong.
		setLong (name, value);
	}

	@Override
	public void setLong (final String name, final long value) {
		final int [] indexes = getParameterIndexes (name);
		parameters.put (name, value);
		for (final int index : indexes) {
			try {
				statement.bindLong (index, value);
			} catch (final SQLException ex) {
				String sTmp = "Unexpected error in object ClsPreparedStatement.";
				sTmp += "\n" + "Method: " + StackTraces.getCallerMethodName ();
				sTmp += "\n";
				sTmp += "\n" + "System error: ";
				sTmp += "\n" + ex.toString ();
				throw new AppException (sTmp, ex);
			}
		}
	}

	@Override
	public void setNull (final String name) {
		final int [] indexes = getParameterIndexes (name);
		// The "_NULL_" marker only serves the preview; the positions themselves are bound to SQL
		// NULL.
		parameters.put (name, "_NULL_");
		for (final int index : indexes) {
			try {
				statement.bindNull (index);
			} catch (final SQLException ex) {
				String sTmp = "Unexpected error in object ClsPreparedStatement.";
				sTmp += "\n" + "Method: " + StackTraces.getCallerMethodName ();
				sTmp += "\n";
				sTmp += "\n" + "System error: ";
				sTmp += "\n" + ex.toString ();
				throw new AppException (sTmp, ex);
			}
		}
	}

	@Override
	public void setObject (final String name, final Object value) {
		// Picks one of the typed setters from the value's runtime class; unsupported classes throw
		// RuntimeException.
		ClsPreparedStatement.setObject (this, name, value);
	}

	@Override
	public void setParameters (final StringKeyMap<Object> parametersMap) {
		ClsPreparedStatement.setParameters (this, parametersMap);
	}

	@Override
	public void setString (final String name, final String value) {
		final int [] indexes = getParameterIndexes (name);
		parameters.put (name, value);
		// For null, setNull overwrites the entry just recorded with "_NULL_" and binds NULL at
		// every position.
		if (value == null) {
			setNull (name);
		} else {
			for (final int index : indexes) {
				try {
					statement.bindString (index, value);
				} catch (final SQLException ex) {
					String sTmp = "Unexpected error in object ClsPreparedStatement.";
					sTmp += "\n" + "Method: " + StackTraces.getCallerMethodName ();
					sTmp += "\n";
					sTmp += "\n" + "System error: ";
					sTmp += "\n" + ex.toString ();
					throw new AppException (sTmp, ex);
				}
			}
		}
	}

	@Override
	public String strGetSql () {
		return (sql);
	}

	@Override
	public String toString () {
		// Builds the same kind of preview as ClsPreparedStatement.strSqlPreview, so "x = :x" with
		// x set to 3 becomes "x = [3]".
		String sql = this.sql;
		for (final Map.Entry entry : parameters.entrySet ()) {
			sql = StringUtil.replaceAll (sql, ":" + (String) entry.getKey (), "[" + entry.getValue ().toString () + "]");
		}
		return (sql);
	}

	@Override
	public void setInt (final String name, final Integer value) {
		// The boxed overloads send null to setNull, which binds SQL NULL, and otherwise unbox into
		// the primitive setters.
		if (value == null) {
			setNull (name);
		} else {
			setLong (name, value.intValue ());
		}
	}

	@Override
	public void setBoolean (final String name, final Boolean value) {
		if (value == null) {
			setNull (name);
		} else {
			setBoolean (name, value.booleanValue ());
		}
	}

	@Override
	public void setDouble (final String name, final Double value) {
		if (value == null) {
			setNull (name);
		} else {
			setDouble (name, value.doubleValue ());
		}
	}

	@Override
	public void setLong (final String name, final Long value) {
		if (value == null) {
			setNull (name);
		} else {
			setLong (name, value.longValue ());
		}
	}
}
