/*
 * Runs read-only SQL against an Android SQLite database using named parameters written as :name.
 * The constructor rewrites the SQL once, turning each :name outside quotes into a positional ? and
 * recording which positions each name occupies. The typed setters turn values into strings and
 * store them in a positional array. They also keep a name-to-value map that toString uses to build
 * a readable preview. executeQuery passes the rewritten SQL and the string array to rawQuery and
 * wraps the cursor in a recordset, while executeUpdate always throws.
 */
package org.belleVio.database.preparedStatement;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.collection.StringKeyMap;
import app.core.text.date.DateUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.belleVio.database.recordset.ClsLocalRecordset;
import org.belleVio.database.recordset.IntRecordset;
import org.belleVio.exceptions.ItfSqlException;

/**
 * Consulta preparada com parâmetros nomeados, adaptada ao uso com Android (SQLite)
 */
public class ClsPreparedQuery implements IntPreparedStatement {
	/**
	 * Connection the query runs against; only executeQuery uses it.
	 */
	SQLiteDatabase database;

	/**
	 * SQL as given, still holding its :name markers, kept for previews and error messages.
	 */
	private final String sourceSql;
	/**
	 * Rewritten SQL with ? placeholders, fixed at construction.
	 */
	private final String query;
	/**
	 * One string per ? in query, in placeholder order; parseNamedParameters sizes it, and it is
	 * passed whole to rawQuery, so any slot no setter has written is still null.
	 */
	private String [] paramValues;

	/**
	 * Maps each parameter name to an int[] of zero-based placeholder positions, so a name used
	 * twice, such as :id in two places, maps to {0, 1}. While parsing runs the values are Lists,
	 * and they are turned into arrays before the constructor returns.
	 */
	private final Map paramIndexes = new HashMap();

	/**
	 * Name-to-value record of what was set, read by toString for the preview and returned as is by
	 * cltGetParameters.
	 */
	private final StringKeyMap<Object> parameters = new StringKeyMap<Object> ();

	public ClsPreparedQuery (final SQLiteDatabase database, final String sourceSql) {
		this.database = database;
		this.sourceSql = sourceSql;
		// Parsing also allocates paramValues, so it has to run here, before any setter can write
		// into that array.
		query = parseNamedParameters (sourceSql, paramIndexes);
	}

	/**
	 * Looks up the positions for a name. Setters call it first, so an unknown name throws
	 * IllegalArgumentException before any slot is written.
	 */
	private int[] getParameterIndexes (final String paramName) {
		final int [] indexes = (int[]) paramIndexes.get (paramName);
		if (indexes == null) {
			String sTmp = "The specified parameter name does not exist.";
			sTmp += "\n" + "Parameter name: " + paramName;
			sTmp += "\n" + "Sql: " + sourceSql;
			throw new IllegalArgumentException (sTmp);
		}
		return indexes;
	}

	/**
	 * Copies the SQL one character at a time. The quote flags track whether the scan is inside
	 * '...' or "...", so a colon inside a literal such as 'x:y' is copied unchanged. A colon
	 * followed by an identifier start begins a parameter. Example: "a = :id OR b = :id" becomes "a
	 * = ? OR b = ?", id maps to {0, 1}, and paramValues gets 2 slots.
	 */
	private String parseNamedParameters (final String query, final Map paramIndexes) {
		final int length = query.length ();
		final StringBuilder parsed = new StringBuilder (length);
		boolean inSingleQuote = false;
		boolean inDoubleQuote = false;
		int index = 0;
		for (int i = 0; i < length; i++) {
			char c = query.charAt (i);
			if (inSingleQuote) {
				if (c == '\'')
					inSingleQuote = false;
			} else if (inDoubleQuote) {
				if (c == '"')
					inDoubleQuote = false;
			} else {
				if (c == '\'')
					inSingleQuote = true;
				else if (c == '"')
					inDoubleQuote = true;
				else if (c == ':' && i + 1 < length && java.lang.Character.isJavaIdentifierStart (query.charAt (i + 1))) {
					// j stops just past the last identifier character, so the name is the text
					// between the colon and j.
					int j = i + 2;
					while (j < length && java.lang.Character.isJavaIdentifierPart (query.charAt (j)))
						j++;
					String name = query.substring (i + 1, j);
					c = '?'; // replace the parameter with a question mark
					// Adding the name length, plus the loop's own increment, lands on the first
					// character after the name, so the single ? stands for the whole :name.
					i += name.length (); // skip past the end of the parameter

					List indexList = (List) paramIndexes.get (name);
					if (indexList == null) {
						indexList = new LinkedList ();
						paramIndexes.put (name, indexList);
					}
					indexList.add (Integer.valueOf (index));
					// index counts placeholders in the order they appear, so each use of a
					// repeated name gets its own position.
					index++;
				}
			}
			parsed.append (c);
		}

		// replace the lists of Integer objects with arrays of ints
		for (final Object entry : paramIndexes.entrySet ()) {
			final Map.Entry e = (Map.Entry) entry;
			final List list = (List) e.getValue ();
			final int [] intList = new int [list.size ()];
			int i = 0;
			for (final Object listEntry : list) {
				intList[i++] = ((Integer) listEntry).intValue ();
			}
			e.setValue (intList);
		}
		// Sized to the total placeholder count, giving every ? exactly one slot.
		paramValues = new String [index];
		return parsed.toString ();
	}

	@Override
	public void clearParameters () {
		// A fresh array of the same length sets every slot back to null; the placeholder layout
		// stays the same.
		paramValues = new String [paramValues.length];
		parameters.clear ();
	}

	@Override
	public StringKeyMap<Object> cltGetParameters () {
		return (parameters);
	}

	@Override
	public IntRecordset executeQuery () {
		final Cursor cursor;
		try {
			// Every bound value reaches rawQuery as a string, whichever setter stored it.
			cursor = database.rawQuery (query, paramValues);
		} catch (final SQLException ex) {
			// The message carries the preview from toString, with values substituted, rather than
			// the bare ? form.
			String sTmp = "Error executing a prepared SQL query.";
			sTmp += "\n" + "Query executed:";
			sTmp += "\n" + this.toString ();
			sTmp += "\n";
			sTmp += "\n" + "System Error: ";
			sTmp += "\n" + ex.toString ();
			throw new ItfSqlException (sTmp, ex);
		}
		final ClsLocalRecordset recordset = new ClsLocalRecordset (cursor);
		// The recordset receives the preview text, not the ? form that was executed.
		recordset.setStrQuery (toString ());
		return (recordset);
	}

	@Override
	public int executeUpdate () {
		throw new RuntimeException ("This is not an update sentence, but a query one.\nSQL: " + sourceSql);
	}

	@Override
	public void setBoolean (final String name, final boolean value) {
		final int [] indexes = getParameterIndexes (name);
		parameters.put (name, value);
		for (final int index : indexes) {
			// Booleans are stored as the text "1" or "0".
			paramValues[index] = Integer.toString (value ? 1 : 0);
		}
	}

	@Override
	public void setDate (final String name, final java.util.Date value) {
		if (value == null) {
			setNull (name);
		} else {
			// format it to the sql date format
			final String date = DateUtil.formatDate (value);
			setString (name, date);
		}
	}

	@Override
	public void setDouble (final String name, final double value) {
		final int [] indexes = getParameterIndexes (name);
		parameters.put (name, value);
		for (final int index : indexes) {
			paramValues[index] = Double.toString (value);
		}
	}

	@Override
	public void setInt (final String name, final int value) {
		// The int widens to long, so the stored text is the same as setLong would store.
		setLong (name, value);
	}

	@Override
	public void setLong (final String name, final long value) {
		final int [] indexes = getParameterIndexes (name);
		parameters.put (name, value);
		for (final int index : indexes) {
			paramValues[index] = Long.toString (value);
		}
	}

	@Override
	public void setNull (final String name) {
		final int [] indexes = getParameterIndexes (name);
		// The "_NULL_" marker only feeds the preview; the bind slots receive an empty string.
		parameters.put (name, "_NULL_");
		for (final int index : indexes) {
			paramValues[index] = "";
		}
	}

	@Override
	public void setObject (final String name, final Object value) {
		// Picks one of the typed setters below from the value's runtime class; a value of any
		// unsupported class throws.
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
		// For null, the map first records null under the name, then setNull replaces that entry
		// with "_NULL_" and fills the slots with empty strings.
		if (value == null) {
			setNull (name);
		} else {
			for (final int index : indexes) {
				paramValues[index] = value;
			}
		}
	}

	@Override
	public String strGetSql () {
		return (sourceSql);
	}

	@Override
	public String toString () {
		return (ClsPreparedStatement.strSqlPreview (sourceSql, parameters));
	}

	@Override
	public void setInt (final String name, final Integer value) {
		// The boxed overloads send null to setNull and otherwise unbox into the primitive setter.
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
