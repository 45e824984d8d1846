/*
 * Extends RowBinder to the second text line. saveState stores its text and visibility, and
 * restoreState puts them back after the base class has handled the image, headline and marker.
 * Holders passed in must be Line2Holder instances, or the cast throws.
 */
package org.torsaNix.guiComponents.binding;

import org.torsaNix.guiComponents.holder.Line2Holder;
import org.torsaNix.guiComponents.holder.RowHolder;

public class Line2Binder extends RowBinder
{

	private CharSequence line2Text;
	private int line2Visibility;

	@Override
	public void saveState(RowHolder holder)
	{
		super.saveState(holder);
		Line2Holder lineHolder = (Line2Holder) holder;
	
		line2Text = lineHolder.line2.getText();
		line2Visibility = lineHolder.line2.getVisibility();
	}

	@Override
	public void restoreState(RowHolder holder)
	{
		super.restoreState(holder);
		Line2Holder lineHolder = (Line2Holder) holder;
		lineHolder.line2.setText(line2Text);
		lineHolder.line2.setVisibility(line2Visibility);
	}

}
