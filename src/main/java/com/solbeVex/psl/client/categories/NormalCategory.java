/*
 * Row binder that uses the normal fast-scroll size and titles each section with the row's
 * CategoryDescription, or with a translated empty marker when that value is null.
 */
package com.solbeVex.psl.client.categories;

import app.collection.StringKeyMap;
import app.core.i18n.Translator;

import org.torsaNix.guiComponents.fastScroll.FastScrollSize;
import org.torsaNix.adapter.RowBinder;

public class NormalCategory extends RowBinder {
	@Override
	public FastScrollSize getScroller() {
		return FastScrollSize.NORMAL;
	}

	@Override
	public String getSectionTitle(StringKeyMap<Object> row) {
		String description = row.strGet("CategoryDescription");
		return description == null?Translator.translate("[Empty]"):description;
	}
}
