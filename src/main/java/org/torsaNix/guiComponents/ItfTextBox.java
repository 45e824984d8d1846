/*
 * Text field that exchanges typed values with form data. The constructor reads multiline,
 * maxLength and uppercase from XML, and bind applies a ComponentSpec's length and input type.
 * getValue returns a String, Integer or Double chosen by the input type, and setValue writes
 * numbers through the same decimal pattern that parsing uses. isValid runs the empty, numeric and
 * maximum checks; each failure shows a warning, and dismissing it plays a Swing animation on the
 * box. Input filters change only once the static application is set, and maxLength and decimals
 * drive both the pattern and the allowed maximum.
 */
package org.torsaNix.guiComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.core.ArrayUtil;
import app.error.ErrorReporter;
import web.form.ComponentSpec;
import app.core.i18n.Translator;
import app.report.util.NumberFormatter;
import app.core.text.StringUtil;
import app.util.lang.NullSafe;
import com.solbeVex.psl.client.ViewAnimations;
import com.daimajia.androidanimations.library.Techniques;
import com.solbeVex.psl.R;
import org.torsaNix.ItfApplicationBase;
import org.torsaNix.dialogs.DialogCallback;
import org.torsaNix.dialogs.Dialogs;
import org.torsaNix.forms.BaseFormActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

@SuppressLint("AppCompatCustomView")
public class ItfTextBox extends EditText implements DataBindable, DataTransferable
{
	/**
	 * While this is null, the length and uppercase setters store their value without touching the
	 * filters and translateHint does nothing, so boxes built before setObjApplication keep their
	 * XML settings only in fields.
	 */
	protected static ItfApplicationBase application = null;
	private int maxLength = 0;
	private boolean uppercase = false;
	private int decimals = 2;
	private boolean multiline = false;
	private boolean dataTransferEnabled = true;
	private DialogCallback dialogCallback;
	private BaseFormActivity formHost;
	
	public ItfTextBox(Context context, AttributeSet attributes){
		super(context, attributes);
		readAttributes(context, attributes);
		initialize(context);
	}
	/**
	 * The integer part gets maxLength minus decimals minus 2 optional digits plus one required
	 * zero; e.g. maxLength 10 and decimals 2 give "######0.00", and maxLength 0 gives "0.00".
	 */
	private String getDecimalPattern() {
		int integers = maxLength - decimals - 2;
		String result = "";
		if (integers > 0)
			result += StringUtil.repeat("#", integers);
		result += "0";
		if (decimals > 0)
			result += "." + StringUtil.repeat("0", decimals);
		return result;
	}
	
	private void applyTheme(){
		ViewAnimations.animateWithoutHiding(this, Techniques.Swing);
	}
	
	/**
	 * True only when both the number class bit and the decimal flag are set in the current input
	 * type.
	 */
	private boolean isDecimalInput() {
		return (getInputType() & InputType.TYPE_CLASS_NUMBER) != 0 
				&& (getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
	}

	private void initialize(Context context) {
		this.setSelectAllOnFocus(true);
		this.translateHint();
		if (context instanceof BaseFormActivity) {
			formHost = (BaseFormActivity) context;
		}
		
		// Shared by every warning this box shows, so dismissing any of them runs applyTheme.
		this.dialogCallback = new DialogCallback(){

			@Override
			public void onDismissed() {
				applyTheme();	
			}
		};
	}
	
	/**
	 * Compares exact classes, so a subclass of filterClass does not match; returns the first match
	 * or -1.
	 */
	private int indexOfFilter(Class<? extends InputFilter> filterClass) {
		int i = 0;
		for (InputFilter filter:this.getFilters()) {
			if (filter.getClass().equals(filterClass))
				return i;
			i++;
		}
		return -1;
	}
	
	/**
	 * Keeps at most one filter of each class added here: a filter of the same class is replaced in
	 * place, otherwise the new one is appended; e.g. a second LengthFilter replaces the first.
	 */
	private void setFilter(InputFilter filter) {
		InputFilter[] filters = this.getFilters();
		if (filters == null) {
			this.setFilters(new InputFilter[]{ filter});
		} else {
			int pos = this.indexOfFilter(filter.getClass());
			if (pos != -1) {
				filters[pos] = filter;
				this.setFilters(filters);
			} else {
				InputFilter[] newFilters = (InputFilter[]) ArrayUtil.append(filters, (InputFilter) filter);
				this.setFilters(newFilters);
			}
		}
	}
	
	public static void setObjApplication(ItfApplicationBase application) {
		ItfTextBox.application = application;
	}
	/**
	 * The separators are fixed instead of following the device locale, so setValue and the parsers
	 * read and write the same text, e.g. 1234.5 and never 1234,5.
	 */
	private DecimalFormat createDecimalFormat() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator(',');
		DecimalFormat df = new DecimalFormat(getDecimalPattern(), symbols);
		return df;
	}

	/**
	 * XML defaults are a single line, maxLength 0 (no length filter) and no uppercase; the
	 * attributes go through the same setters as code, so the application check applies to them
	 * too.
	 */
	private void readAttributes(Context context, AttributeSet attributes) {
		/*
		 * Reads the XML attributes of the control.
		 * */

		// Obtains the array of attributes
		TypedArray attributosXML = context.obtainStyledAttributes(attributes,R.styleable.ItfTextBox);

		// Assigns the attributes
		setBlnMultiline(attributosXML.getBoolean(R.styleable.ItfTextBox_multiline, false)); 
		setIntMaxLength(attributosXML.getInt(R.styleable.ItfTextBox_maxLength, 0));
		setBlnUppercase(attributosXML.getBoolean(R.styleable.ItfTextBox_uppercase, false));

		// Destroy the array of attributes
		attributosXML.recycle();
	}

	/**
	 * Returns quietly when there are no filters or none of that class, and removes only the first
	 * match.
	 */
	private void removeFilter(Class<? extends InputFilter> filterClass) {
		InputFilter[] filters = this.getFilters();
		if (filters==null)
			return;
		if (filters.length==0)
			return;
		int pos = this.indexOfFilter(filterClass);
		if (pos ==-1)
			return;
		InputFilter[] newFilters = (InputFilter[])ArrayUtil.removeAt(filters, pos);
		this.setFilters(newFilters);
	}
	
	public String getStringValue() {
		//Return the value as string.
		return this.getText().toString();
	}

	/** getStringValue under the Hungarian name the client forms call. */
	public String strGetValue() {
		return getStringValue();
	}
	/**
	 * Only hints that start with ",," change; see TranslationUtils.translateLabel.
	 */
	public void translateHint() {
		if (application == null)
			return;
		if (this.getHint()!=null) {
			this.setHint(TranslationUtils.translateLabel(this.getHint().toString()));
		}
	}
	
	@Override
	public Object getValue() {
		return this.getTypedValue();
	}
	
	@Override
	public void bind(ComponentSpec specification, boolean blnVisible) {
		this.setIntMaxLength(specification.getMaxLength());
    	int inputType = this.getInputType();
		// ORed into the current type, so flags from XML or an earlier configure call are kept;
		// only the class is replaced when the specification gives one.
		int specType = TranslationUtils.inputTypeFor(specification.getInputType(), specification.isReadOnly());
		// E.g. a current type of TEXT with CAP_SENTENCES (0x4001) and a DECIMAL spec: the class
		// bits are cleared to leave 0x4000, which is then ORed with 0x2002 to give 0x6002.
		if ((specType & InputType.TYPE_MASK_CLASS) != 0)
			inputType &= ~InputType.TYPE_MASK_CLASS;
		inputType |= specType;
		// A multiline setting made after construction takes effect only here, at the next bind.
		if(multiline)
    		this.setInputType(inputType|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    	else
			this.setInputType(inputType);
		// The visible flag only enables or disables the box; the view's visibility is not changed
		// here.
		this.setEnabled(blnVisible);
	}

	@Override
	public boolean isDataTransferEnabled() {
		return this.dataTransferEnabled;
	}

	@Override
	public void setDataTransferValue(Object value) {
		this.setValue(value);
	}

	@Override
	public boolean acceptsValue(Object value) {
		// Null is accepted and clears the box in setValue; Long, BigDecimal and all other types
		// are refused.
		if (value == null)
			return true;
		if (value instanceof String)
			return true;
		if (value instanceof Integer)
			return true;
		if (value instanceof Double)
			return true;
		if (value instanceof Float)
			return true;
		return false;
	}

	@Override
	public boolean isValid(ComponentSpec specification) {
		// The spec's default value is passed as the field name in warnings. A visible field must
		// be filled in. An empty hidden field passes at once, while a filled hidden field still
		// goes through the numeric checks.
		if (specification.isVisible()) {
			if (!this.checkNotEmpty(specification.getDefaultValue())) {
				return false;
			}
		} else {
			if (this.isEmpty()) {
				return true;
			}
		}
		if (this.isDecimalInput()) {
			if (!this.checkNumber(specification.getDefaultValue())) {
				return false;
			}
			if (this.maxLength != 0) {
				// E.g. maxLength 10 and decimals 2: getIntegerDigits gives 7, so the maximum is
				// 9999999.99; decimals 0 yields "9999999.", which still parses.
				String maxInt= StringUtil.repeat("9",this.getIntegerDigits())+".";
				String maxDecimal = StringUtil.repeat("9", this.decimals);
				Double maxValue = Double.parseDouble(maxInt + maxDecimal);
				
				if (!this.checkMaxValue(maxValue, specification.getDefaultValue())) {
					return false;
				}
			}
		}
		return true;
	}
	
	public boolean getBlnMultiline() {
		return this.multiline;
	}

	public boolean getBlnUppercase() {
		return uppercase;
	}

	public int getIntDecimals() {
		return decimals;
	}

	public int getIntMaxLength() {
		return maxLength;
	}

	/**
	 * Only the exact empty string counts, so a box holding spaces is not empty.
	 */
	public boolean isEmpty() {
		return (this.getStringValue().equals(""));
	}

	public boolean checkNotEmpty(String labelName) {
		if (this.isEmpty()) {
			Dialogs.showWarningWithCallback(Translator.translate("The field '") + labelName + Translator.translate("' must be completed"), this.getContext(), dialogCallback);
			this.requestFocus();
			return false;
		} else {
			return true;
		}
	}
	public boolean checkNumber(String labelName) {
		if (!NumberFormatter.isNumeric(this.getStringValue())) {
			Dialogs.showWarningWithCallback(Translator.translate("The field '") + labelName
				+ Translator.translate("' must be a valid number"), this.getContext(), dialogCallback);
			this.requestFocus();
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Call this only after checkNumber passes: blank or non-numeric text makes getDecimalValue
	 * null, and unboxing it here throws NullPointerException. The message always shows two
	 * decimals.
	 */
	public boolean checkMaxValue(double maxValue,String labelName) {
		if (this.getDecimalValue() > maxValue) {
			Dialogs.showWarningWithCallback(Translator.translate("The field '") + labelName
					+ Translator.translate("' must be less or equal than ") + NumberFormatter.format(maxValue,"0.00"),this.getContext(),dialogCallback);
			this.requestFocus();
			return false;
		} else {
			return true;
		}
	}

	public void clear() {
		this.setText("");
	}

	public double getDoubleValue() {
		return NullSafe.orDefault(this.getDecimalValue(), 0.0);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of an Alt key combination goes to the hosting form; repeats, other
		// keys and bindings the form does not handle fall through to normal editing.
		if (event.getRepeatCount() == 0) {
			if (event.isAltPressed()) {
				if (formHost != null) {
					if (formHost.handleKeyBinding(keyCode, event)) {
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Passing null drops the saved text and selection, so the system does not restore them
		// when the view is recreated.
		super.onRestoreInstanceState(null);
	}

	/**
	 * Returns null for blank or non-numeric text. Parsing, formatting through the pattern and
	 * parsing again rounds to the configured decimals; e.g. with decimals 2, "3.14159" becomes
	 * 3.14.
	 */
	public Double getDecimalValue(){
		String input = this.getStringValue();
		if (StringUtil.isBlank(input))
			return null;
		if (!NumberFormatter.isNumeric(this.getStringValue()))
			return null;
		//Normalizes the input through the decimal pattern before parsing it.
		DecimalFormat df = createDecimalFormat();
		try {
			input = df.format(df.parse(input).doubleValue());
		} catch (ParseException pEx) {
			// Reached when isNumeric accepts text that this format cannot parse; the details are
			// wrapped in an unchecked exception.
			String error = "Impossible to transform the String into a decimal number.\n";
			error += "Control name: " + getClass().getName();
			error +="\nValue: " + input;
			error +="\nAccepted data type:" + this.getInputType();
			error +="\nSystem Error: " ;
			error += "\n" + ErrorReporter.describeError(pEx);
			throw new RuntimeException(error);
		}
		try{
			return df.parse(input).doubleValue();
		} catch (ParseException pEx) {
			String error = "Impossible to transform the String into a decimal number.\n";
			error += "Control name: " + getClass().getName();
			error +="\nValue: " + input;
			error +="\nAccepted data type:" + this.getInputType();
			error +="\nSystem Error: ";
			error += "\n" + ErrorReporter.describeError(pEx);
			throw new RuntimeException(error);
		}
	}

	public int getIntValue(){
		return NullSafe.orDefault(this.getIntegerValue(), 0);
	}

	/**
	 * Characters left for the integer part after the decimals and one point; e.g. maxLength 8 and
	 * decimals 2 give 5, and maxLength 0 gives 0, meaning no limit.
	 */
	public int getIntegerDigits() {
		if (this.maxLength==0)
			return 0;
		else
			return this.maxLength - this.decimals -1;
	}

	public void setBlnMultiline(boolean multiline) {
		this.multiline = multiline;
	}

	/**
	 * The field is always stored, but the AllCaps filter is added or removed only when the
	 * application is set.
	 */
	public void setBlnUppercase(boolean uppercase) {
		this.uppercase = uppercase;
		if (application != null){
			if (uppercase) {
				this.setFilter(new InputFilter.AllCaps());
        	} else {
        		this.removeFilter(InputFilter.AllCaps.class);
        	}
		}
	}

	public void setDataTransferEnabled(boolean transfer) {
		this.dataTransferEnabled = transfer;
	}

	public void setIntDecimals(int intDecimals) {
		this.decimals = intDecimals;
	}

	/**
	 * Zero removes the LengthFilter and any other value replaces it, both only when the
	 * application is set.
	 */
	public void setIntMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (application != null) {
			if (maxLength == 0) {
				this.removeFilter(InputFilter.LengthFilter.class);
			} else {
				this.setFilter(new InputFilter.LengthFilter(maxLength));
			}
		}
	}
	
	/**
	 * Numbers in a decimal box go through the pattern; e.g. decimals 2 with maxLength 0 turns 5
	 * into "5.00" and 1234.567 into "1234.57". Other values use toString.
	 */
	public void setValue(Object value) {
		if (value == null) {
			this.setText("");
		} else {
			if (this.isDecimalInput() && value instanceof Number) {
				DecimalFormat df = createDecimalFormat();
				this.setText(df.format(value));
			} else {
				this.setText(value.toString());
			}
		}
	}
	
	/**
	 * Parses the leading number and truncates it, with no isNumeric check: "12.9" gives 12,
	 * "12abc" gives 12, and text that does not start with a number throws RuntimeException.
	 */
	public Integer getIntegerValue() {
		String input = this.getStringValue();
		if (StringUtil.isBlank(input))
			return null;
		NumberFormat nf = createDecimalFormat();
		Number result;
		try {
			result = nf.parse(input);
		} catch (ParseException e) {
			String error = "Impossible to transform the String into an integer number.\n";
			error += "Control type: " + this.getClass().getName();
			error += "\nCurrent value: " + input;
			error += "\nAccepted data type: " + this.getInputType();
			error += "\nSystem Error: ";
			error += "\n" + ErrorReporter.describeError(e);
			throw new RuntimeException(error);
		}
		return result.intValue();
	}

	//The value type follows the input type set on the control.
	public Object getTypedValue() {
		// The numeric results are null when the text is blank.
		if ((this.getInputType() & InputType.TYPE_CLASS_NUMBER) != 0) {
			if ((this.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
				return this.getDecimalValue();
			} else {
				return this.getIntegerValue();
			}
		} else {
			return this.getStringValue();
		}
	}
	
	public void showKeyboard() {
		this.requestFocus();
		// Focus is requested first because the soft keyboard is shown for the focused view.
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void showError(String message){
		Dialogs.showWarningWithCallback(message, this.getContext(), dialogCallback);
		this.requestFocus();
	}

	
}
