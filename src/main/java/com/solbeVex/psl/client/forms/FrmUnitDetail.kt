/*
 * Edits a single unit. Hidden user and device fields carry the record's owner, and in add mode
 * they are stamped with the current account and device. After a save, the new ID and these owner
 * values go to the close callback passed in through the form data.
 */
package com.solbeVex.psl.client.forms

import android.widget.ImageView
import app.collection.StringKeyMap
import app.collection.TypedMap
import com.solbeVex.psl.R
import org.torsaNix.ViewUtils
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.FrmDetail
import org.torsaNix.guiComponents.HiddenField

class FrmUnitDetail : AppDetailForm(){
    
    init {
        this.contentLayoutId = R.layout.frm_detail
        this.titleRowLayoutId = R.layout.lyt_privacy_indicator
    }
    
    private lateinit var privacyIndicator: ImageView
    private lateinit var userField: HiddenField
    private lateinit var deviceField: HiddenField

    class DetailArgs: AppDetailForm.DetailFormSettings(){
        
        /**
         * Receives the saved unit's ID and owner once a save completes.
         */
        var presenter: CloseCallbackHolder? =null
    }
    
    private var presenter: CloseCallbackHolder? =null

    /**
     * Must run before the ADD branch of setInitialState writes into these fields.
     */
    private fun bindHiddenFields() {
        userField=createPanel( "hdnUser")
        deviceField=createPanel( "hdnDevice")
    }

    override fun onAfterSave() {

        val rc1=presenter

        // Without a presenter, saving does nothing further.
        if (rc1==null) {
            return
        }
        
        // The new ID is read from the session under "intNewId" and may be null.
        val integer=BaseFormActivity.session.getIntObject( "intNewId")
        val a: StringKeyMap<Any> =StringKeyMap()
        a. add("strUser", userField.value)
        a. add("strDeviceId", deviceField.value)
        val b=rc1.onCloseCallback
        b(integer, a)
    }

    override fun setInitialState() {

        val a=getFormDataAs(DetailArgs::class.java)
        presenter = a?.presenter

        privacyIndicator = ViewUtils.findImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        pslApp.updatePrivacyIndicator(privacyIndicator)
        bindHiddenFields()
        // Only new units take the current account and device; in edit mode the field values are
        // left to the base form.
        if (state==FrmDetail.FormState.ADD) {
            userField.value = pslApp.displayAccount
            deviceField.value = pslApp.strDeviceId
        }
        super.setInitialState()
    }
}
