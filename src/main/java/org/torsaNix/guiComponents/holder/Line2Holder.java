/*
 * Row holder for the two-line layout: it adds the second text line, looked up after the base row
 * views.
 */
package org.torsaNix.guiComponents.holder;

import android.view.View;
import android.widget.TextView;

import com.solbeVex.psl.R;

import org.torsaNix.ViewUtils;

public class Line2Holder extends RowHolder
{
	public TextView line2;
	
	public Line2Holder() {
		layoutId = R.layout.row_two_lines;
	}

	@Override
	public void bindViews(View view)
	{
		super.bindViews(view);
		line2 = ViewUtils.findTextView(view, R.id.LBL_LINE_2);
	}

}
