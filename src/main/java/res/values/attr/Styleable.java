package res.values.attr;

import com.solbeVex.psl.R;

/**
 * The attribute lists of the framework's custom views (res/values/attrs.xml).
 */
public class Styleable {
	public static final int[] ITF_DROPDOWN = R.styleable.ItfDropdown;
	public static final int[] ITF_LINEAR_LAYOUT_GRADIENT = R.styleable.ItfLinearLayoutGradient;
	public static final int[] ITF_RADIO_BUTTON = R.styleable.ItfRadioButton;
}
