package org.belleVio.database.preparedStatement;

/**
 * Parametro de una consulta preparada,
 * 
 * Note que aparentemente no se utiliza el index
 * 
 */
public class ClsSqlParameter {
	public String name;
	public Object value;
	public Integer index = null;
	public Integer type = null;

	@Override
	public String toString () {
		String s = "";
		s += "Name: " + name;
		// Shows [NULL] for a null value; index and type are not printed.
		s += " - Value: " + (value == null ? "[NULL]" : value.toString ());
		return s;
	}
}
