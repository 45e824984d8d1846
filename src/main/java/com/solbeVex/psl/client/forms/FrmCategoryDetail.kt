/*
 * Shows one category record for adding or editing. setInitialState reads the passed CategoryState,
 * fills the user and device hidden fields for new records, and then builds an ImageFieldManager
 * tied to this form's id, description box, hidden image field and picture view. After data loads,
 * the manager loads the stored image. Picked images return through onActivityResult. After a save,
 * images are synced and any callback holder that was passed in receives the new id with the user
 * and device values.
 */
package com.solbeVex.psl.client.forms

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.ImageView
import app.collection.StringKeyMap
import com.solbeVex.psl.R
import com.solbeVex.psl.client.image.ImageManager as ImageFieldManager
import org.torsaNix.ViewUtils
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.FrmDetail
import org.torsaNix.guiComponents.HiddenField

class FrmCategoryDetail : AppDetailForm() {


    /**
     * Form data passed to this screen. setInitialState copies its callback holder into the field
     * below.
     */
    class CategoryState : AppDetailForm.DetailFormSettings() {
        var closeCallbackHolder: CloseCallbackHolder? = null
    }


    private var closeCallbackHolder: CloseCallbackHolder? = null

    private lateinit var privacyIndicator: ImageView
    private lateinit var imageFieldManager: ImageFieldManager
    private lateinit var hiddenUser: HiddenField
    private lateinit var hiddenDevice: HiddenField
    private lateinit var hiddenImage: HiddenField
    private lateinit var pctImage: ImageView

    init {
        this.contentLayoutId = R.layout.frm_category_detail
        this.titleRowLayoutId = R.layout.lyt_privacy_indicator
    }


    /**
     * Needs initHiddenFields to have run first, because hiddenImage and pctImage are handed to the
     * manager here.
     */
    private fun initImageManager() {
        imageFieldManager = ImageFieldManager(this, "category", pslApp.isPublicMode)
        imageFieldManager.hiddenId = hiddenId
        imageFieldManager.searchTextBox = descriptionBox
        imageFieldManager.state = state
        imageFieldManager.hiddenImage = hiddenImage
        imageFieldManager.imageView = pctImage
        imageFieldManager.setupImageNameFields(createPanel("hdnStrPrefixImageName"), createPanel("hdnStrSuffixImageName"))
        // A tap anywhere in the image layout, not only on the picture, opens the image options.
        val lytImg = ViewUtils.findView(this, R.id.LYT_IMAGE, ViewGroup::class.java) as ViewGroup
        lytImg.setOnClickListener { imageFieldManager.showImageOptions() }
        imageFieldManager.defaultImage = getOverlayDrawable(R.drawable.category)
    }


    private fun initHiddenFields() {
        hiddenUser = createPanel("hdnUser")
        hiddenDevice = createPanel("hdnDevice")
        hiddenImage = createPanel("hdnStrImage")
        pctImage = ViewUtils.findImageView(this, R.id.PCT_IMAGE)
    }


    override fun onDataLoaded() {
        imageFieldManager.loadImageFromStorage()
    }


    override fun onAfterSave() {
        imageFieldManager.syncImages()
        // The callback is optional. Without a holder, saving only syncs the images.
        val holder = closeCallbackHolder
        if (holder != null) {
            // The callback needs intNewId in the session, because a null value throws at the !!
            // below.
            val newId = BaseFormActivity.session.getIntObject("intNewId")
            val user = hiddenUser.value
            val device = hiddenDevice.value
            val data = StringKeyMap<Any>()
            data.add("strUser", user)
            data.add("strDeviceId", device)
            holder.onCloseCallback(newId!!, data)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results stop here. Only RESULT_OK results reach the image manager.
        if (resultCode != Activity.RESULT_OK) return
        imageFieldManager.onActivityResult(requestCode, data)
    }


    override fun setInitialState() {
        val data = getFormDataAs(CategoryState::class.java)
        closeCallbackHolder = data?.closeCallbackHolder
        privacyIndicator = ViewUtils.findImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        pslApp.updatePrivacyIndicator(privacyIndicator)
        // The hidden fields must exist before defaults are written into them and before
        // initImageManager reads them. The base setup runs last.
        initHiddenFields()
        // Only in ADD state are the current account and device id written as defaults.
        if (state == FrmDetail.FormState.ADD) {
            //Populate default values.
            hiddenUser.value = pslApp.displayAccount
            hiddenDevice.value = pslApp.strDeviceId
        }
        initImageManager()
        super.setInitialState()
    }

}
