package org.torsaNix.guiComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import app.error.NetworkException;
import app.util.lang.NullSafe;

/**
 * A ItfRadioGroup is designed to group ItfRadioButtons, which has an objValue property.
 * 
 * To function properly, it automatically looks for children and adds references to them
 * containing data about itself when ItfRadioButtons are added, and remove references when
 * such children are removed.  
 *
 */
public class ItfRadioGroup extends RadioGroup implements DataBindable,
ViewGroup.OnHierarchyChangeListener {

	private RadioGroupValueListener valueChangedListener;
	/**
	 * Mirrors the objValue of the checked child, or null after that child is removed.
	 */
	private Object objValue;

	//Note: in code below the objValue stands for the RadioButton's objValue, 
	// while the value stands for the RadioGroup objValue or the general DataBinadble value

	public ItfRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnHierarchyChangeListener(this);
	}

	private ValueChangedEvent changeEvent = new ValueChangedEvent();
	
	@Override
	public Object getValue() {
		return getObjValue();
	}

	@Override
	public boolean isDataTransferEnabled() {
		return false;
	}

	public void setDataTransferEnabled(boolean dataTransferEnabled) {
	}
	
	/**
	 * This method is called by a child when it gets checked. Note that when a checked
	 * radio button is double clicked, this method is not called again.
	 */
	public void onButtonChecked(ItfRadioButton radioButton) {
		// The same event object is reused for every notification, and oldValue is recorded even
		// when no listener is set.
		changeEvent.oldValue = objValue;
		objValue = radioButton.getObjValue();
		if(valueChangedListener != null){
			changeEvent.value = objValue;
			valueChangedListener.onValueChanged(changeEvent);			
		}
	}

	public String getStrValue(){
		// Throws ClassCastException if the value is not a String.
		return(String)getObjValue();
	}
	
	public Object getObjValue() {
		return objValue;
	}

	public RadioGroupValueListener getObjValueChangedListener() {
		return valueChangedListener;
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		if(!(child instanceof ItfRadioButton)) return;
		ItfRadioButton button =  (ItfRadioButton) child;
		button.setRdgContainer(this);
		if(button.isChecked()){
			// A child added already checked sets the group value without notifying the listener.
			objValue = button.getObjValue();
		}
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		if(!(child instanceof ItfRadioButton)) return;
		ItfRadioButton button =  (ItfRadioButton) child;
		if(button.isChecked()){
			objValue = null;
		}
	}
	
	@Override
	public void setDataTransferValue(Object value) {
		setObjValue(value);		
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for(int n = 0; n < getChildCount(); n++){
			View v = getChildAt(n);
			if(v instanceof ItfRadioButton){
				ItfRadioButton button = (ItfRadioButton) v;
				button.setEnabled(enabled);
			}
		}
	}

	/**
	 * Checks every child whose value equals the given one (null equals null) and unchecks the
	 * rest; the field is already updated before a missing value throws.
	 */
	public void setObjValue(Object objValue) {
		this.objValue = objValue;
		boolean found = false;
		for(int n = 0; n < getChildCount(); n++){
			View v = getChildAt(n);
			if(v instanceof ItfRadioButton){
				ItfRadioButton button = (ItfRadioButton) v;
				if(NullSafe.areEqual(button.getObjValue(), this.objValue)){
					button.setChecked(true);
					found = true;				
				}
				else button.setChecked(false);
			}
		}
		if(!found){
			String msg = "The given value is not related with radio button.";
			msg += "\nValue: " + NullSafe.asString(objValue);
			throw new NetworkException(msg);
		}
	}
	
	public void setObjValueChangedListener(RadioGroupValueListener valueChangedListener) {
		this.valueChangedListener = valueChangedListener;
	}

	@Override
	public boolean acceptsValue(Object value) {
		return true;
	}

}
