/*
 * Adds the fifth text line to Line4Binder's save and restore, after the parents have handled lines
 * one to four. It keeps the last holder in holder2. Holders must be Line5Holder instances, or the
 * cast fails.
 */
package org.torsaNix.guiComponents.binding;

import org.torsaNix.guiComponents.holder.Line5Holder;
import org.torsaNix.guiComponents.holder.RowHolder;

public class Line5Binder extends Line4Binder
{

	private CharSequence line5Text;
	private int line5Visibility;
	protected Line5Holder holder2;

	@Override
	public void saveState(RowHolder holder)
	{
		super.saveState(holder);
		holder2 = (Line5Holder) holder;
		line5Text = holder2.line5.getText();
		line5Visibility = holder2.line5.getVisibility();
	}

	@Override
	public void restoreState(RowHolder holder)
	{
		super.restoreState(holder);
		holder2 = (Line5Holder) holder;
		holder2.line5.setText(line5Text);
		holder2.line5.setVisibility(line5Visibility);
	}

}
