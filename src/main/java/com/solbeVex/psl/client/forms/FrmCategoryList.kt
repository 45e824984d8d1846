/*
 * Lists category rows from the named service and opens FrmCategoryDetail for entries.
 * setInitialState creates the ImageFieldManager before the base setup, and both createView and
 * onItemRemoved depend on it. Each row shows the image named in S_Image, or the empty icon, next
 * to its Description. Removing a row also deletes its image.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import app.collection.StringKeyMap
import com.solbeVex.psl.R
import com.solbeVex.psl.client.image.ImageManager as ImageFieldManager
import org.torsaNix.ViewUtils
import org.torsaNix.adapter.ViewState
import org.torsaNix.guiComponents.holder.RowHolder

class FrmCategoryList : BaseListForm() {

    private lateinit var privacyIndicator: ImageView
    private lateinit var imageFieldManager: ImageFieldManager

    init {
        this.serviceName = "functions.ClsCategoryFunction"
        this.detailFormClass = FrmCategoryDetail::class.java
        this.emptyIconRes = R.drawable.category
        this.titleRowLayoutId = R.layout.lyt_privacy_indicator
    }


    override fun onItemRemoved(pCltRow: StringKeyMap<Any>) {
        // Rows without an S_Image value are removed with no image deletion.
        val imageName = pCltRow.strGet("S_Image")
        if (imageName != null) imageFieldManager.deleteImageNamed(imageName)
    }


    fun getEmptyIcon(): Drawable {
        return getOverlayDrawable(R.drawable.category)
    }


    override fun createView(pObjOnGetRowEvent: ViewState): View {
        var rowView = pObjOnGetRowEvent.view
        val holder: RowHolder
        // A new row view gets a RowHolder and a click listener once. A recycled view reuses the
        // holder stored in its tag.
        if (rowView == null) {
            holder = RowHolder()
            rowView = holder.createView(inflater, pObjOnGetRowEvent.container)
            holder.options = menuActions
            // formModel is read at click time, so the listener follows whichever row the recycled
            // view currently shows.
            holder.image.setOnClickListener {
                selectedRow.copyFrom(holder.formModel)
                onRowContextRequested(selectedRow)
            }
        } else {
            holder = rowView.tag as RowHolder
        }
        val data = pObjOnGetRowEvent.data
        val imageFileName = data.strGet("S_Image")
        imageFieldManager.loadImageInto(imageFileName, holder.image, emptyIcon)
        holder.headline.text = data.strGet("Description")
        holder.summary = getItemDescription(data)
        // Refreshes the holder's model for this row. The image click copies this model into
        // selectedRow.
        holder.fillFormModel(pObjOnGetRowEvent)

        return rowView
    }


    override fun setInitialState() {
        privacyIndicator = ViewUtils.findImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        pslApp.updatePrivacyIndicator(privacyIndicator)
        // Set before the base setup so the manager exists for createView and onItemRemoved.
        imageFieldManager = ImageFieldManager(this, "category", pslApp.isPublicMode)
        super.setInitialState()
    }

}
