/*
 * Edits a store and its picture, where the Private/Public radio choice sets the stored owner value
 * and which image storage is used. setInitialState prepares icons, views, the visibility listener
 * and two ImageManagers, one for private and one for public storage, before the base class
 * continues. The visibility listener runs applyVisibility, which points imageManager at the
 * matching manager. onDataLoaded then sets the visibility and loads the image, canSave refreshes
 * image name fields, and onAfterSave syncs images and, when editing, updates the active store's
 * description.
 */
package com.solbeVex.psl.client.forms

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import app.core.text.StringUtil
import com.solbeVex.psl.R
import com.solbeVex.psl.client.image.ImageManager
import shared.data.model.identity.ItemIdentity
import org.torsaNix.ViewUtils
import org.torsaNix.forms.FrmDetail
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.ItfRadioButton
import org.torsaNix.guiComponents.ItfRadioGroup

class FrmStoreDetail : AppDetailForm() {

    private lateinit var privacyIndicator: ImageView
    private lateinit var visibilityGroup: ItfRadioGroup
    private lateinit var privateButton: ItfRadioButton
    private lateinit var publicButton: ItfRadioButton
    /**
     * Assigned only in applyVisibility, so every later use relies on the visibility listener
     * having run at least once.
     */
    private lateinit var imageManager: ImageManager
    private lateinit var privateImageManager: ImageManager
    private lateinit var publicImageManager: ImageManager
    private lateinit var hiddenImage: HiddenField
    private lateinit var imagePrefix: HiddenField
    private lateinit var imageSuffix: HiddenField
    private lateinit var hiddenUser: HiddenField
    private lateinit var hiddenDevice: HiddenField
    private lateinit var imageView: ImageView
    private lateinit var privateImage: Drawable
    private lateinit var publicImage: Drawable
    private lateinit var hiddenCurrentUser: HiddenField

    init {
        contentLayoutId = R.layout.frm_store_detail
    }

    /**
     * Keeps hiddenUser, the active image manager and the indicator icon in step with the selected
     * radio value.
     */
    private fun applyVisibility() {
        // a private store carries the "[PRIVATE]" marker instead of the owner account
        if (visibilityGroup.strValue == "PRIVATE") {
            hiddenUser.setValue("[PRIVATE]")
            imageManager = privateImageManager
            privacyIndicator.setImageDrawable(privateImage)
        } else {
            // A public store records the current account as its owner.
            hiddenUser.setValue(pslApp.accountId)
            imageManager = publicImageManager
            privacyIndicator.setImageDrawable(publicImage)
        }
    }

    private fun bindViews() {
        hiddenUser = createPanel("hdnUser")
        hiddenDevice = createPanel("hdnDevice")
        hiddenCurrentUser = createPanel("hdnCurrentUser")
        createTextBox("txtDiscount", R.id.TXT_DISCOUNT)
        createPanel("hdnOriginalDiscount")
        hiddenImage = createPanel("hdnStrImage")

        imageView = ViewUtils.findImageView(this, R.id.PCT_IMAGE)
        privacyIndicator = ViewUtils.findImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        visibilityGroup = ViewUtils.findRadioGroup(this, R.id.RDG_VISIBILITY)
        privateButton = ViewUtils.findRadioButton(this, R.id.RDB_PRIVATE)
        publicButton = ViewUtils.findRadioButton(this, R.id.RDB_PUBLIC)
        imagePrefix = createPanel("hdnStrPrefixImageName")
        imageSuffix = createPanel("hdnStrSuffixImageName")
    }

    private fun bindVisibilityListener() {
        visibilityGroup.setObjValueChangedListener { _ -> applyVisibility() }
    }

    private fun initVisibility() {
        // For a new store, no group forces PRIVATE and disables Public, public mode picks PUBLIC,
        // and otherwise PRIVATE is chosen.
        if (state == FrmDetail.FormState.ADD) {
            if (StringUtil.isEmpty(pslApp.groupId)) {
                publicButton.setEnabled(false)
                visibilityGroup.setObjValue("PRIVATE")
            } else if (pslApp.isPublicMode) {
                visibilityGroup.setObjValue("PUBLIC")
            } else {
                visibilityGroup.setObjValue("PRIVATE")
            }
        } else {
            // An existing store takes its visibility from the stored owner, so "[PRIVATE]" gives
            // PRIVATE and any account id gives PUBLIC.
            if (hiddenUser.value == "[PRIVATE]") {
                visibilityGroup.setObjValue("PRIVATE")
            } else {
                visibilityGroup.setObjValue("PUBLIC")
            }
            // Visibility is locked once the store exists.
            visibilityGroup.setEnabled(false)
        }
    }

    /**
     * Both managers share the same views and hidden fields and differ only in publicStorage. The
     * image name prefix comes from hiddenUser and the suffix from hiddenDevice, so a private
     * store's prefix is the "[PRIVATE]" marker.
     */
    private fun createImageManager(publicStorage: Boolean): ImageManager {
        val result = ImageManager(this, "store", publicStorage)
        result.hiddenId = hiddenId
        result.hiddenPrefixImageName = hiddenUser
        result.hiddenSuffixImageName = hiddenDevice
        result.searchTextBox = descriptionBox
        result.state = state
        result.hiddenImage = hiddenImage
        result.imageView = imageView
        result.setupImageNameFields(imagePrefix, imageSuffix)

        val layout = ViewUtils.findView(this, R.id.LYT_IMAGE, ViewGroup::class.java) as ViewGroup
        layout.setOnClickListener { _ -> result.showImageOptions() }

        val image = getOverlayDrawable(R.drawable.store)
        result.defaultImage = image
        return result
    }

    /**
     * Image name fields are refreshed from the active manager just before saving, and saving is
     * never blocked here.
     */
    override fun canSave(): Boolean {
        imageManager.setupImageNameFields(imagePrefix, imageSuffix)
        return true
    }

    /**
     * initVisibility runs first so the right image manager is chosen before the image loads.
     */
    override fun onDataLoaded() {
        initVisibility()
        imageManager.loadImageFromStorage()
    }

    override fun onAfterSave() {
        imageManager.syncImages()
        if (state == FrmDetail.FormState.EDIT) {
            // The identity is owner, device and id, so a private store is matched with "[PRIVATE]"
            // as its owner.
            val pp = ItemIdentity(hiddenUser.stringValue, hiddenDevice.stringValue, hiddenId.intValue)
            if (pslApp.isActiveStore(pp)) {
                pslApp.setActiveStoreDescription(descriptionBox.stringValue)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Cancelled or failed results are ignored and are not passed to the image manager.
        if (resultCode != Activity.RESULT_OK)
            return

        // Image pick results go to the manager matching the selected visibility.
        imageManager.onActivityResult(requestCode, intent)
    }

    /**
     * Icons are loaded before any visibility change can use them. Both managers exist before the
     * base setup runs, and the onDataLoaded and canSave overrides use them through imageManager.
     */
    override fun setInitialState() {
        privateImage = getOverlayDrawable(R.drawable.vct_private_s2)
        publicImage = getOverlayDrawable(R.drawable.vct_public_s2)
        bindViews()
        bindVisibilityListener()
        privateImageManager = createImageManager(false)
        publicImageManager = createImageManager(true)
        hiddenCurrentUser.setValue(pslApp.getDisplayAccount())
        // Only a new store takes this device's id, and an edited store keeps the loaded device
        // value.
        if (state == FrmDetail.FormState.ADD) {
            hiddenDevice.setValue(pslApp.getStrDeviceId())
        }
        super.setInitialState()
    }
}
