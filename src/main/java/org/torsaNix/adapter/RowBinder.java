/*
 * Abstract source of a list's fast-scroll sizing and of the section title for a given row.
 */
package org.torsaNix.adapter;

import app.collection.StringKeyMap;
import org.torsaNix.guiComponents.fastScroll.FastScrollSize;

abstract public class RowBinder {
    abstract public FastScrollSize getScroller();

    abstract public String getSectionTitle(StringKeyMap<Object> item);
}
