/*
 * Holds a row's values, key, index and holder; copyFrom copies references, so both snapshots share
 * one values map.
 */
package org.torsaNix.forms;

import app.collection.StringKeyMap;

import org.torsaNix.guiComponents.holder.RowHolder;

public class StateSnapshot
{
	public void copyFrom(StateSnapshot state)
	{
		values = state.values;
		key = state.key;
		index = state.index;
		component = state.component;
	}
	public StringKeyMap<Object> values;
	public Integer key;
	public int index;
	public RowHolder component;
}
