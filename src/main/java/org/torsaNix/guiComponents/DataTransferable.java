package org.torsaNix.guiComponents;

import web.form.ComponentSpec;

/**
 * Interface for data transferable components
 *
 * <p>This interface defines the behavior that the data transferable components must have
 * to be responsive to data transferences, validations and configurations.
 */

public interface DataTransferable {
	
	/**
	 * Configures the control into its correct transferable state.
	 * */
	public void bind(ComponentSpec specification, boolean visible);
	
	/**
	 * Validates the content based on the current specification.
	 * */
	public boolean isValid(ComponentSpec specification);
	
	
}
