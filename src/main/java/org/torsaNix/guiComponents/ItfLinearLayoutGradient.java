/*
 * Linear layout that paints a two-color linear gradient as its background and rebuilds it on every
 * size change. It also reports each change to an optional resize listener. The colors and
 * direction come from XML attributes, defaulting to a vertical white-to-black gradient. The
 * setters only change fields, so the new look appears at the next size change.
 */
package org.torsaNix.guiComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solbeVex.psl.R;

public class ItfLinearLayoutGradient extends LinearLayout {
	
	public static enum Orientation{ HORIZONTAL, VERTICAL }

	private int startColor = Color.parseColor("#ffffffff");
	private int endColor = Color.parseColor("#ff000000");
	private Orientation orientation = Orientation.VERTICAL;
	private ResizeListener resizeListener;

	public ItfLinearLayoutGradient(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a;
		a = context.obtainStyledAttributes(attrs, R.styleable.ItfLinearLayoutGradient);
		startColor = a.getColor(R.styleable.ItfLinearLayoutGradient_startColor, startColor);
		endColor = a.getColor(R.styleable.ItfLinearLayoutGradient_endColor, endColor);
		// The attribute's integer is used as an index into the enum's declared order, so 0 gives
		// HORIZONTAL and 1 gives VERTICAL. -1 means the attribute is absent, and the default is
		// kept.
		int orientIndex = a.getInt(R.styleable.ItfLinearLayoutGradient_orientation, -1);
		if(orientIndex != -1) orientation = Orientation.values()[orientIndex];
		a.recycle();
	
	}

	/**
	 * @return the ienOrientation
	 */
	public Orientation getIenOrientation() {
		return orientation;
	}

	public int getIntEndColor() {
		return endColor;
	}

	public int getIntStartColor() {
		return startColor;
	}

	public ResizeListener getObjResizeListener() {
		return resizeListener;
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The gradient line starts at the top-left corner and runs down the height for VERTICAL or
		// across the width for HORIZONTAL. For example, a vertical view of 200 by 100 gets a line
		// from (0,0) to (0,100).
		int x1 = 0;
		int y1 = 0;
		if(orientation == Orientation.VERTICAL){
			y1 = getHeight();
		}
		else x1 = getWidth();
		RectShape rect = new RectShape();
		ShapeDrawable shape = new ShapeDrawable(rect);
		LinearGradient gradient = new LinearGradient(0,0, x1, y1, startColor, endColor, Shader.TileMode.REPEAT);
		shape.getPaint().setShader(gradient);
		setBackgroundDrawable(shape);
		// The listener is called after the new background is set, and it gets both the new and the
		// old size.
		if(resizeListener != null){
			SizeInfo b = new SizeInfo();
			b.width = w;
			b.height = h;
			b.oldWidth = oldw;
			b.oldHeight = oldh;
			resizeListener.onResize(b);
		}
	}

	/**
	 * @param ienOrientation the ienOrientation to set
	 */
	public void setIenOrientation(Orientation ienOrientation) {
		this.orientation = ienOrientation;
	}
	
	public void setIntEndColor(int intEndColor) {
		this.endColor = intEndColor;
	}

	public void setIntStartColor(int intStartColor) {
		this.startColor = intStartColor;
	}

	public void setObjResizeListener(ResizeListener resizeListener) {
		this.resizeListener = resizeListener;
	}



}
