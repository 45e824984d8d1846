package res.values.attr;

import com.solbeVex.psl.R;

/**
 * The attribute list of ItfTextBox (res/values/attrs.xml): max length, multiline, uppercase.
 */
public class StyleableAttrs {
	public static final int[] TEXT_BOX_ATTRS = R.styleable.ItfTextBox;
}
