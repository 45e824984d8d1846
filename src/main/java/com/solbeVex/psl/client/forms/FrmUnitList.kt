/*
 * Lists units through the base list form and shows the privacy indicator in the title row before
 * the base class initialises.
 */
package com.solbeVex.psl.client.forms

import android.widget.ImageView
import com.solbeVex.psl.R
import org.torsaNix.ViewUtils

class FrmUnitList : BaseListForm() {

    init {
        serviceName="functions.ClsUnitFunction"
        detailFormClass=FrmUnitDetail::class.java
        emptyIconRes =R.drawable.unit
        titleRowLayoutId= R.layout.lyt_privacy_indicator

    }
    
    private lateinit var privacyIndicator: ImageView
    
    override fun setInitialState() {
        privacyIndicator= ViewUtils.findImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        pslApp.updatePrivacyIndicator(privacyIndicator)
        super.setInitialState()
    }


}
