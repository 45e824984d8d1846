/*
 * Button that shows its text exactly as written, because clearing the transformation method turns
 * off any case change. At construction it passes its label through TranslationUtils, but only once
 * the shared static application has been set.
 */
package org.torsaNix.guiComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import org.torsaNix.ItfApplicationBase;

public class ItfButton extends Button {
	private static ItfApplicationBase application;

	public ItfButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setTransformationMethod(null);
		translateText();
	}

	public static void setObjApplication(ItfApplicationBase application) {
		ItfButton.application = application;
	}

	public void translateText() {
		if(application == null) return;
		setText(TranslationUtils.translateLabel(getText().toString()));
	}

}
