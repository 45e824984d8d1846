/*
 * Label that draws its text turned a quarter turn. onMeasure measures with width and height
 * swapped, and onDraw rotates the canvas before drawing the text layout. The constructor rewrites
 * bottom gravity to top.
 */
package org.torsaNix.guiComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * This view creates a 90 grade rotation of text contained on it.
 */
public class ItfVerticalTextView extends ItfLabel{
	private boolean rotated = false;

	public ItfVerticalTextView(Context context,AttributeSet attrs) {
		super(context, attrs);
		adjustGravity();
	}

	/**
	 * Adjust gravity based on text direction
	 */
	private void adjustGravity() {
		int gravitySetting = getGravity();

		if (Gravity.isVertical(gravitySetting)){
			switch(gravitySetting & Gravity.VERTICAL_GRAVITY_MASK){
		
			case Gravity.BOTTOM:
				rotated = false;
				break;
			case Gravity.CENTER:
				rotated = false;
				break;
			}			
				
		}
		if (Gravity.isVertical(gravitySetting)){
			// Bottom vertical gravity becomes top while the horizontal bits are kept; e.g.
			// BOTTOM|RIGHT becomes TOP|RIGHT.
			if((gravitySetting & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM){
				setGravity((gravitySetting & Gravity.HORIZONTAL_GRAVITY_MASK)| Gravity.TOP);
				rotated = false;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		/**
		 * Draws the text to the canvas
		 * 
		 * @param canvas
		 *            Canvas to draw the view on
		 */
		
		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();

		if (rotated) {
			// Rotate
			canvas.translate(getWidth(), 0);
			canvas.rotate((float) 90);
			
		} else {
			// With rotated false, the canvas moves down by the view height and turns 90 degrees
			// counterclockwise, so the text runs bottom to top; the padding translate comes after
			// the rotation, so it applies along the text axes.
			canvas.translate(0, getHeight());
			canvas.rotate(-(float) 90);
		}
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

		getLayout().draw(canvas);

		canvas.restore();
	}

	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are swapped so the label measures as if it were horizontal, and the result is
		// swapped back; e.g. exactly 40 by 200 of space lays the text out in 200 by 40.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	

}
