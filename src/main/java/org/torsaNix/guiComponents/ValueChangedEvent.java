package org.torsaNix.guiComponents;

/**
 * The value a control had before a change and the one it has now.
 */
public class ValueChangedEvent {
	/**
	 * Typed as Object, so any control's value fits; readers cast it.
	 */
	public Object oldValue;
	public Object value;
}
