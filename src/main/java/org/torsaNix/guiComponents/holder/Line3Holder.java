/*
 * Row holder for the three-line layout: it adds the third text line on top of Line2Holder's views.
 */
package org.torsaNix.guiComponents.holder;

import android.view.View;
import android.widget.TextView;

import com.solbeVex.psl.R;

import org.torsaNix.ViewUtils;

public class Line3Holder extends Line2Holder
{
	public TextView line3;
	
	public Line3Holder() {
		layoutId = R.layout.row_three_lines;
	}

	@Override
	public void bindViews(View view)
	{
		super.bindViews(view);
		line3 = ViewUtils.findTextView(view, R.id.LBL_LINE_3);
	}

}
