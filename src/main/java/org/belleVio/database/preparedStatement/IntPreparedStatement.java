package org.belleVio.database.preparedStatement;

import app.collection.StringKeyMap;
import org.belleVio.database.recordset.IntRecordset;

import java.util.Date;

// Interface for prepared statements, proving a limit number of common methods in order to implement them for all the drivers we use
public interface IntPreparedStatement {

	/** Allows to clear all parameters that were set locally in the prepared statement */
	void clearParameters();

	/** List of parameters in a map, for reporting */
	StringKeyMap<Object> cltGetParameters();

	/** Execute for queries */
	IntRecordset executeQuery();

	/** Execute for non-query operations */
	int executeUpdate();

	/**
	 * The boxed overloads take nullable values, unlike the primitive ones.
	 */
	void setBoolean(String prmName, Boolean prmValue);

	void setBoolean(String prmName, boolean prmValue);

	void setDate(String prmName, Date prmValue);

	void setDouble(String prmName, Double prmValue);

	void setDouble(String prmName, double prmValue);

	void setInt(String prmName, Integer prmValue);

	void setInt(String prmName, int prmValue);

	void setLong(String prmName, Long prmValue);

	void setLong(String prmName, long prmValue);

	/**
	 * Binds SQL NULL to the named parameter, for when no typed value is available.
	 */
	void setNull(String prmName);

	void setObject(String prmName, Object prmValue);

	/**
	 * Sets every entry of the map as a named parameter, with the map key as the parameter name.
	 */
	void setParameters(StringKeyMap<Object> prmValue);

	void setString(String prmName, String prmValue);

	String strGetSql();

}
