/*
 * Empty placeholder view that takes layout space but never paints. The constructor turns VISIBLE
 * into INVISIBLE and leaves GONE as it is, draw does nothing, and onMeasure sizes the view from
 * its suggested minimum width and height.
 */
package org.torsaNix.guiComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public final class ItfSpacer extends View {

	public ItfSpacer(Context context,AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ItfSpacer(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (getVisibility()==View.VISIBLE)
			setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void draw(Canvas canvas) {
		//draw nothing
	}
	
	/**
	 * UNSPECIFIED gives the minimum, AT_MOST the smaller of the minimum and the limit, and EXACTLY
	 * the limit; e.g. a minimum of 20 under AT_MOST 10 gives 10.
	 */
	private static int measureDimension(int def, int size) {
		int specMode = MeasureSpec.getMode(size);
		int specSize = MeasureSpec.getSize(size);
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			return def;
		case MeasureSpec.AT_MOST:
			return Math.min(def, specSize);
		case MeasureSpec.EXACTLY:
		     return specSize;
		}
		return def;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int w = measureDimension(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = measureDimension(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}
	
}
