/*
 * Holds a query's SQL and its named parameter values so that the remote database methods can run
 * it; it never touches a database itself. Each setter stores its value under the given name
 * without checking that name against the SQL or converting the value, so dates stay Date objects
 * and setNull stores a real null. Both execute methods throw, and toString renders a preview
 * through ClsPreparedStatement.strSqlPreview.
 */
package org.belleVio.database.preparedStatement;

import app.collection.StringKeyMap;

import org.belleVio.database.recordset.IntRecordset;

/**
 * Classe utilizada para permitir que uma consulta preparada possa ser executada por um outro servidor remoto
 */
public class ClsPreparedRemoteQuery implements IntPreparedStatement {
	/**
	 * SQL kept with its :name markers; it is never parsed here.
	 */
	private String sql;
	/**
	 * The only state besides the SQL; cltGetParameters returns this same map, not a copy.
	 */
	private StringKeyMap<Object> parameters = new StringKeyMap<Object> ();

	/**
	 * Constructor
	 * 
	 * @param sql
	 *          String SQL
	 */
	public ClsPreparedRemoteQuery (final String sql) {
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
    // Always throws, because this object only carries the query and the remote database methods
    // have to run it.
    throw new RuntimeException ("You have to execute the query from remote database methods.\nSQL: " + sql);
	}

  @Override
	public int executeUpdate () {
		throw new RuntimeException ("This is not an update sentence, but a query one.\nSQL: " + sql);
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
		// Stores null itself, whereas the local statement classes store a "_NULL_" marker.
		parameters.put (name, null);
	}

  @Override
	public void setObject (final String name, final Object value) {
		parameters.put (name, value);
	}

  @Override
	public void setParameters (final StringKeyMap<Object> parametersMap) {
		// Each entry goes through ClsPreparedStatement.setObject, so a value of a class that
		// method does not handle throws there, even though setObject here would accept it.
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
	public String toString () {
		return ClsPreparedStatement.strSqlPreview (sql, this.parameters);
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
