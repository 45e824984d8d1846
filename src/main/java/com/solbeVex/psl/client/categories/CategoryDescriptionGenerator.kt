/*
 * Derives a row's title from its data map: rows with N_State 2 get the translated "Picked Up",
 * others their CategoryDescription, using scroll mode NORMAL.
 */
package com.solbeVex.psl.client.categories

import app.collection.StringKeyMap
import app.core.i18n.Translator
import org.torsaNix.adapter.RowBinder
import org.torsaNix.guiComponents.fastScroll.FastScrollMode

class CategoryDescriptionGenerator : RowBinder() {

    override fun getScroller(): FastScrollMode = FastScrollMode.NORMAL

    /**
     * The translated "[Empty]" text is passed as the fallback argument of strGetSuppressingNull.
     */
    override fun getSectionTitle(pCltDataItem: StringKeyMap<Any>): String = if (pCltDataItem.intGet("N_State") == 2) Translator.translate("Picked Up") else pCltDataItem.strGetSuppressingNull("CategoryDescription", Translator.translate("[Empty]"))
}
