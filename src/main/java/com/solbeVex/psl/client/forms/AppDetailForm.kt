/*
 * Base class for detail forms. Before the parent's initialization runs, it caches the app
 * singleton, its preferences and its server connection, so the parent's initialization already
 * finds them assigned.
 */
package com.solbeVex.psl.client.forms

import com.solbeVex.psl.client.ClsAppPsl
import com.solbeVex.psl.client.Preferences
import com.solbeVex.psl.client.image.ImageLoader
import org.torsaNix.forms.FrmDetail

abstract class AppDetailForm : FrmDetail() {
    protected lateinit var pslApp: ClsAppPsl
    protected lateinit var appValues: Preferences
    protected lateinit var imageLoader: ImageLoader

    override fun onPostInit() {
        pslApp = ClsAppPsl.getInstance()
        appValues = pslApp.values
        imageLoader = pslApp.serverConnection
        // The fields are assigned before super.onPostInit, so they are already set if the parent's
        // initialization calls into subclass code.
        super.onPostInit()
    }

    override fun onSaveSuccess() {
        super.onSaveSuccess()
    }

    open class DetailFormSettings : FrmDetail.DetailParams()
}
