/*
 * Holds one untyped value for form data transfer, with no view behind it. setValue and
 * setDataTransferValue both store it, acceptsValue takes anything, and the transfer flag stays
 * true because nothing changes it. The typed getters cast the value, so a value of another type
 * throws ClassCastException.
 */
package org.torsaNix.guiComponents;

import app.util.lang.NullSafe;

public class HiddenField implements DataBindable {

	private Object value;
	private boolean dataTransferEnabled = true;

	@Override
	public Object getValue() {
		return this.value;
	}
	
	public boolean getBoolean() {
		// Unboxing throws NullPointerException while no value is set; getBooleanObject returns
		// null instead.
		return (Boolean) this.value;
	}
	
	@Override
	public boolean isDataTransferEnabled(){
		return dataTransferEnabled;
	}
	
	public Boolean getBooleanObject() {
		return (Boolean) this.value;
	}

	public int getIntValue() {
		return NullSafe.orDefault((Integer) this.value, 0);
	}
	public Integer getIntegerObject() {
		return (Integer) this.value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
	public String getStringValue() {
		return (String) this.value;
	}
	
	@Override
	public void setDataTransferValue(Object value) {
		this.value = value;
	}

	@Override
	public boolean acceptsValue(Object value) {
		return true;
	}
}
