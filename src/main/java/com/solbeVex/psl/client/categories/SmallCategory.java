/*
 * Row binder that uses the small fast-scroll size; each row's section title is the first character
 * of its Description value, taken through StringUtil.substring.
 */
package com.solbeVex.psl.client.categories;

import app.collection.StringKeyMap;
import app.core.text.StringUtil;

import org.torsaNix.guiComponents.fastScroll.FastScrollSize;
import org.torsaNix.adapter.RowBinder;

public class SmallCategory extends RowBinder {
	@Override
	public FastScrollSize getScroller() {
		return FastScrollSize.SMALL;
	}

	@Override
	public String getSectionTitle(StringKeyMap<Object> row) {
		return StringUtil.substring(row.strGet("Description"), 0, 1);
	}
}
