/*
 * Titles each row by privacy: only an S_Privacy_Order of exactly "1_PUBLIC" gives translated
 * "Public"; any other value gives "Private".
 */
package com.solbeVex.psl.client.categories

import app.collection.StringKeyMap
import app.core.i18n.Translator
import org.torsaNix.adapter.RowBinder
import org.torsaNix.guiComponents.fastScroll.FastScrollMode

class PrivacyLabel : RowBinder() {

    override fun getScroller(): FastScrollMode = FastScrollMode.NORMAL

    override fun getSectionTitle(pCltDataItem: StringKeyMap<Any>): String = if (pCltDataItem.strGet("S_Privacy_Order") == "1_PUBLIC") Translator.translate("Public") else Translator.translate("Private")
}
