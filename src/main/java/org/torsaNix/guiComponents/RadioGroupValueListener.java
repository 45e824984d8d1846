package org.torsaNix.guiComponents;

/**
 * Told when the checked button of an ItfRadioGroup changes.
 */
public interface RadioGroupValueListener {
	/**
	 * event.oldValue holds the previously checked value and event.value the new one.
	 */
	void onValueChanged(ValueChangedEvent event);
}
