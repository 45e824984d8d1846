/*
 * Row holder for the five-line layout: it adds the fifth text line on top of Line4Holder's views.
 */
package org.torsaNix.guiComponents.holder;

import android.view.View;
import android.widget.TextView;

import com.solbeVex.psl.R;

import org.torsaNix.ViewUtils;

public class Line5Holder extends Line4Holder
{
	public TextView line5;

	public Line5Holder()
	{
		layoutId = R.layout.row_5_lines;
	}

	@Override
	public void bindViews(View view)
	{
		super.bindViews(view);
		line5 = ViewUtils.findTextView(view, R.id.LBL_LINE_5);

	}

}
