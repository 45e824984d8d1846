/*
 * Holds a data-changing statement's SQL and a name-to-value map of its parameters so that the
 * remote database methods can apply it. executeQuery throws because this is an update, and
 * executeUpdate throws because running it belongs to the remote methods. Setters store values
 * unconverted and with no check against the SQL, and setNull stores a real null.
 */
package org.belleVio.database.preparedStatement;

import app.collection.StringKeyMap;

import org.belleVio.database.recordset.IntRecordset;

/**
 * Clase que implementa IntPreparedStatement para sentencias preparadas
 * a aplicar remotamente
 */
public class ClsPreparedRemoteUpdate implements IntPreparedStatement {
	/**
	 * SQL kept with its :name markers; nothing here parses it.
	 */
	private String sql;
	/**
	 * The only state besides the SQL, handed out directly by cltGetParameters.
	 */
	private StringKeyMap<Object> parameters = new StringKeyMap<Object> ();

	/**
	 * Constructor
	 * 
	 * @param sql
	 *          String SQL
	 */
	public ClsPreparedRemoteUpdate (final String sql) {
		this.sql = sql;
	}

  @Override
	public void clearParameters () {
		this.parameters.clear ();
	}

  @Override
	public StringKeyMap<Object> cltGetParameters () {
		return (parameters);
	}

  @Override
	public IntRecordset executeQuery () {
    throw new RuntimeException ("This is not a query, but an update sentence.\nSQL: " + sql);
	}

  @Override
	public int executeUpdate () {
		// Always throws, because this object only carries the statement and the remote database
		// methods have to run it.
		throw new RuntimeException ("You have to execute the update from remote database methods.\nSQL: " + sql);
	}

  @Override
	public void setBoolean (final String name, final boolean value) {
		parameters.put (name, value);
	}

  @Override
	public void setDate (final String name, final java.util.Date value) {
		parameters.put (name, value);
	}

  @Override
	public void setDouble (final String name, final double value) {
		parameters.put (name, value);
	}

  @Override
	public void setInt (final String name, final int value) {
		parameters.put (name, value);
	}

  @Override
	public void setLong (final String name, final long value) {
		parameters.put (name, value);
	}

  @Override
	public void setNull (final String name) {
		// Stores null itself, not the "_NULL_" marker the local classes use.
		parameters.put (name, null);
	}

  @Override
	public void setObject (final String name, final Object value) {
		parameters.put (name, value);
	}

  @Override
	public void setParameters (final StringKeyMap<Object> parametersMap) {
		// Each entry goes through ClsPreparedStatement.setObject, so values of classes it does not
		// handle throw there.
		ClsPreparedStatement.setParameters (this, parametersMap);
	}

  @Override
	public void setString (final String name, final String value) {
		parameters.put (name, value);
	}

  @Override
	public String strGetSql () {
		return this.sql;
	}

  @Override
	public void setBoolean (final String name, final Boolean value) {
		parameters.put (name, value);
	}

  @Override
	public void setDouble (final String name, final Double value) {
		parameters.put (name, value);
	}

  @Override
	public void setInt (final String name, final Integer value) {
		parameters.put (name, value);
	}

  @Override
	public void setLong (final String name, final Long value) {
		parameters.put (name, value);
	}
}
