/*
 * Check box that takes part in data binding. Its value is the checked state as a Boolean, binding
 * only sets the enabled state, and every state counts as valid. Its label is translated at
 * construction once the shared application has been set.
 */
package org.torsaNix.guiComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import org.torsaNix.ItfApplicationBase;
import web.form.ComponentSpec;

public class ItfCheckBox extends CheckBox implements DataBindable, DataTransferable {

	private static ItfApplicationBase application;
	/**
	 * Transfer is on by default, unlike ItfLabel and ItfListView.
	 */
	private boolean dataTransferEnabled = true;


	public ItfCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		translateText();
	}

	public static void setObjApplication(ItfApplicationBase application) {
		ItfCheckBox.application = application;
	}

	@Override
	public Object getValue() {
		return isChecked();
	}

	@Override
	public void bind(ComponentSpec spec, boolean enabled) {
		setEnabled(enabled);
	}

	@Override
	public boolean isDataTransferEnabled() {
		return dataTransferEnabled;
	}

	@Override
	public boolean acceptsValue(Object value) {
		if(value instanceof Boolean) return true;
		return false;
	}

	public void translateText() {
		if(application == null) return;
		setText(TranslationUtils.translateLabel(getText().toString()));
	}

	public void setDataTransferEnabled(boolean dataTransferEnabled) {
		this.dataTransferEnabled = dataTransferEnabled;
	}

	@Override
	public void setDataTransferValue(Object value) {
		// Null clears the box. Any other value is cast to Boolean, a type that acceptsValue lets
		// callers check first.
		if(value == null){
			setChecked(false);
			return;
		}
		boolean b = (Boolean)value;
		setChecked(b);
	}

	@Override
	public boolean isValid(ComponentSpec spec) {
		return true;
	}
}
