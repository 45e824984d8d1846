/*
 * Contract for components that exchange a value with form data transfer.
 */
package org.torsaNix.guiComponents;

public interface DataBindable {
	
	public Object getValue();
	
	public void setDataTransferValue(Object value);
	
	public boolean acceptsValue(Object value);
	
	public boolean isDataTransferEnabled();

}
