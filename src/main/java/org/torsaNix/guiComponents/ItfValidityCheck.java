/*
 * Single-method contract for objects that report whether their state is valid.
 */
package org.torsaNix.guiComponents;

public interface ItfValidityCheck {
	public boolean isValid();
}
