/*
 * Wraps a close callback taking an Int and a StringKeyMap into a single object.
 */
package com.solbeVex.psl.client.forms

import app.collection.StringKeyMap

class CloseCallbackHolder(onClose: (Int, StringKeyMap<Any>) -> Unit) {
    val onCloseCallback: (Int, StringKeyMap<Any>) -> Unit

    init {
        this.onCloseCallback = onClose
    }
}
