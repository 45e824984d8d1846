/*
 * Adds the third text line to Line2Binder's save and restore. The parent runs first, so lines are
 * handled from the headline down. Holders passed in must be Line3Holder instances, or the cast
 * throws ClassCastException.
 */
package org.torsaNix.guiComponents.binding;

import org.torsaNix.guiComponents.holder.Line3Holder;
import org.torsaNix.guiComponents.holder.RowHolder;

public class Line3Binder extends Line2Binder
{

	private CharSequence line3Text;
	private int line3Visibility;

	@Override
	public void saveState(RowHolder holder)
	{
		super.saveState(holder);

		Line3Holder line3Holder = (Line3Holder) holder;
		line3Text = line3Holder.line3.getText();
		line3Visibility = line3Holder.line3.getVisibility();
	}

	@Override
	public void restoreState(RowHolder holder)
	{
		super.restoreState(holder);

		Line3Holder line3Holder = (Line3Holder) holder;
		line3Holder.line3.setText(line3Text);
		line3Holder.line3.setVisibility(line3Visibility);
	}
}
