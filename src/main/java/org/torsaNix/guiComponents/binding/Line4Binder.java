/*
 * Adds the fourth text line to Line3Binder's save and restore. It also keeps the last holder it
 * was given in a protected field for subclasses. Holders must be Line4Holder instances, or the
 * cast fails.
 */
package org.torsaNix.guiComponents.binding;

import org.torsaNix.guiComponents.holder.Line4Holder;
import org.torsaNix.guiComponents.holder.RowHolder;

public class Line4Binder extends Line3Binder
{

	private CharSequence line4Text;
	private int line4Visibility;
	protected Line4Holder holder;

	@Override
	public void saveState(RowHolder holder)
	{
		super.saveState(holder);
		this.holder = (Line4Holder) holder;
		line4Text = this.holder.line4.getText();
		line4Visibility = this.holder.line4.getVisibility();
	}

	@Override
	public void restoreState(RowHolder holder)
	{
		super.restoreState(holder);
		this.holder = (Line4Holder) holder;
		this.holder.line4.setText(line4Text);
		this.holder.line4.setVisibility(line4Visibility);
	}

}
