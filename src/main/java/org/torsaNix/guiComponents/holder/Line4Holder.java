/*
 * Row holder for the four-line layout: it adds the fourth text line on top of Line3Holder's views.
 */
package org.torsaNix.guiComponents.holder;

import android.view.View;
import android.widget.TextView;

import com.solbeVex.psl.R;

import org.torsaNix.ViewUtils;

public class Line4Holder extends Line3Holder
{
	public TextView line4;
	
	public Line4Holder() {
		layoutId = R.layout.row_4_lines;
	}

	@Override
	public void bindViews(View view)
	{
		super.bindViews(view);
		line4 = ViewUtils.findTextView(view, R.id.LBL_LINE_4);
	}

}
