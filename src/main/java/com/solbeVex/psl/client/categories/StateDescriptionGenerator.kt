/*
 * Titles each row by state: N_State 2 gives translated "Picked Up"; otherwise the first character
 * of Description, uppercased, e.g. "banana" gives "B".
 */
package com.solbeVex.psl.client.categories

import app.collection.StringKeyMap
import app.core.i18n.Translator
import app.core.text.StringUtil
import org.torsaNix.adapter.RowBinder
import org.torsaNix.guiComponents.fastScroll.FastScrollMode
import java.util.Locale

class StateDescriptionGenerator : RowBinder() {

    override fun getScroller(): FastScrollMode = FastScrollMode.NORMAL

    /**
     * Uppercasing uses the device's default locale, so results can differ by locale, e.g. Turkish
     * turns "i" into "İ".
     */
    override fun getSectionTitle(pCltDataItem: StringKeyMap<Any>): String = if (pCltDataItem.intGet("N_State") == 2) Translator.translate("Picked Up") else StringUtil.substring(pCltDataItem.strGet("Description"), 0, 1).uppercase(Locale.getDefault())
}
