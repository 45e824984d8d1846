package org.belleVio.database.preparedStatement;

import app.collection.StringKeyMap;

/**
 * Parametros de una consulta preparada
 */
public class ClsSqlParameters {
	private final StringKeyMap<ClsSqlParameter> parameters = new StringKeyMap<ClsSqlParameter> ();

	/**
	 * Adiciona un param
	 * 
	 * 
	 * @param name
	 *          Nombre
	 * @param value
	 *          Valor
	 * @param index
	 *          Indice
	 * 
	 */
	public void add (final String name, final Object value, final Integer index) {
		final ClsSqlParameter p = new ClsSqlParameter ();
		p.name = name;
		p.value = value;
		p.index = index;
		this.parameters.add (name, p);
	}

	public void add (final String name, final Object value) {
		// The index stays null.
		add (name, value, null);
	}

	/**
	 * Number of elements
	 * 
	 *
	 * @return Size
	 */
	public int intGetSize () {
		return parameters.size ();
	}

	/**
	 * Establece los valores de los parametros en el PreparedStatement
	 */
	public void setPreparedStatement(final IntPreparedStatement oPrepStmnt) {
		// Binds by name through setObject, so index plays no part. Each value must be of a type
		// setObject accepts, and in the local classes a name missing from the SQL throws.
		for (final ClsSqlParameter param : this.parameters.values ()) {
			oPrepStmnt.setObject (param.name, param.value);
		}
	}
}
