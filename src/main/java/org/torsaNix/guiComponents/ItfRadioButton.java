/*
 * Radio button that carries a value read from its value XML attribute. When it becomes checked, it
 * reports itself to the group set through setRdgContainer, and that group then takes the button's
 * value. Its label is translated at construction once the shared application is set.
 */
package org.torsaNix.guiComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import org.torsaNix.ItfApplicationBase;
import com.solbeVex.psl.R;

public class ItfRadioButton extends RadioButton implements CompoundButton.OnCheckedChangeListener {

	private static ItfApplicationBase application;
	private Object objValue;
	private ItfRadioGroup radioGroup;

	public ItfRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		init();
	}

	private void init() {
		translateText();
		setOnCheckedChangeListener(this);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a;
		a= context.obtainStyledAttributes(attrs, R.styleable.ItfRadioButton);
		// The value is a String, or null when it is not set.
		setObjValue(a.getString(R.styleable.ItfRadioButton_value));
		a.recycle();
	}

	public static void setObjApplication(ItfApplicationBase application) {
		ItfRadioButton.application = application;
	}

	public void translateText() {
		if(application == null) return;
		setText(TranslationUtils.translateLabel(getText().toString()));
	}

	public Object getObjValue() {
		return objValue;
	}

	public ItfRadioGroup getRdgContainer() {
		return radioGroup;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking is ignored, so the group is told only about the button that became checked.
		if(!isChecked) return;
		// Without a container set, the change is not reported anywhere.
		if(radioGroup != null)  radioGroup.onButtonChecked(this);
	}

	public void setObjValue(Object objValue) {
		this.objValue = objValue;
	}

	public void setRdgContainer(ItfRadioGroup radioGroup) {
		this.radioGroup = radioGroup;
	}
}
