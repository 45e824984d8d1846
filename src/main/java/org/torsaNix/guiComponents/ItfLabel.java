/*
 * Text view used as a bindable display field. Its value is its text, and setValue writes a value
 * as text: a Double is formatted with the pattern when one is set, and null clears the text. Data
 * transfer is off by default. The label is translated at construction once the shared application
 * is set, and strike-through is toggled through a paint flag.
 */
package org.torsaNix.guiComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import org.torsaNix.ItfApplicationBase;
import app.report.util.NumberFormatter;
import app.core.text.StringUtil;

@SuppressLint("AppCompatCustomView")
public class ItfLabel extends TextView implements DataBindable {

	private static ItfApplicationBase application;
	private String pattern;
	private boolean dataTransferEnabled = false;
	private boolean strikeThrough = false;


	public ItfLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		translateText();
	}

	public static void setObjApplication(ItfApplicationBase application) {
		ItfLabel.application = application;
	}

	@Override
	public Object getValue() {
		return getText().toString();
	}

	public void clearValue(DataBindable component){
		setText("");
	}

	public String getStrText(){
		return getText().toString();
	}

	
	public boolean isEmpty(){
		return(getText().equals(""));
	}

	public void translateText() {
		if(application == null) return;
		setText(TranslationUtils.translateLabel(getText().toString()));
	}

	public boolean getBlnStrikeThrough() {
		return strikeThrough;
	}

	@Override
	public boolean isDataTransferEnabled() {
		return dataTransferEnabled;
	}

	public String getStrPattern() {
		return pattern;
	}

	public void setBlnStrikeThrough(boolean blnStrike){
		// The early return skips the paint update when nothing changes. The strike bit is added
		// with OR and removed with AND-NOT, so other paint flags are kept.
		if(blnStrike == strikeThrough) return;
		strikeThrough = blnStrike;
		if(blnStrike) setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		else setPaintFlags(getPaintFlags()&~Paint.STRIKE_THRU_TEXT_FLAG);
	}

	public void setDataTransferEnabled(boolean dataTransferEnabled) {
		this.dataTransferEnabled = dataTransferEnabled;
	}

	@Override
	public void setDataTransferValue(Object value) {
		setValue(value);
	}

	public void setStrPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * For example, 3.5 with a pattern is formatted by NumberFormatter. The same 3.5 with no
	 * pattern, or any non-Double value, shows its toString, so 3.5 appears as "3.5".
	 */
	public void setValue(Object value) {
		if(value == null) clearValue(this);
		else{
			if(value instanceof Double){
				if(StringUtil.isNotEmpty(pattern)){
					setText(NumberFormatter.format((Double) value, pattern));
					return;
				}
			}
			setText(value.toString());
		}
	}
	
	@Override
	public boolean acceptsValue(Object value) {
		return true;
	}
}
