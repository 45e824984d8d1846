/*
 * Supplies list rows for a set of files, each showing the file's name and an icon for a parent
 * entry, a writable or read-only folder, or a plain file. The four icons are loaded once at
 * construction from the container view's resources. The list is replaced wholesale through
 * setFiles, which tells the view to redraw. getView inflates the single-line row layout only when
 * no recycled view is passed, and it caches the row's child views in a holder kept in the view's
 * tag.
 */
package org.torsaNix.adapters

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.solbeVex.psl.R
import java.io.File
import org.torsaNix.ViewUtils

class ClsFileAdapter(pCtrContainer: View) : BaseAdapter() {
  private val mObjLayoutInflater: LayoutInflater
  private var mCtrContainer: View
  private lateinit var mImgFile: Drawable
  private lateinit var mImgFolder: Drawable
  private lateinit var mImgFolderReadonly: Drawable
  private lateinit var mImgUp: Drawable
  private var intItemLayoutId: Int
  /**
   * The list is held by reference and returned as-is by getFiles, so changes made to it elsewhere
   * appear only after notifyDataSetChanged.
   */
  private var mArrItems: ArrayList<File>

  private class ClsViewHolder {
    lateinit var lblText: TextView
    lateinit var pctTriangleOverlay: ImageView
    lateinit var pctIcon: ImageView
  }
  private fun loadIcons() {
    val objResources = mCtrContainer.resources
    mImgFile = ViewUtils.imgGetDrawable(objResources, R.drawable.vct_file)
    mImgFolder = ViewUtils.imgGetDrawable(objResources, R.drawable.vct_folder)
    mImgFolderReadonly = ViewUtils.imgGetDrawable(objResources, R.drawable.vct_folder_readonly)
    mImgUp = ViewUtils.imgGetDrawable(objResources, R.drawable.vct_up)
  }

  fun getFiles(): ArrayList<File> = mArrItems

  fun setFiles(pArrItems: ArrayList<File>) {
    mArrItems = pArrItems
    notifyDataSetChanged()
  }

  override fun getCount(): Int {
    return mArrItems.size
  }

  override fun getItem(pIntPosition: Int): Any {
    return mArrItems[pIntPosition]
  }

  override fun getItemId(position: Int): Long {
    // Every row reports id 0, so ids cannot tell rows apart.
    return 0
  }

  override fun getView(pPosition: Int, pConvertView: View?, pParent: ViewGroup): View {
    // reuse views
    var ctrRecycledView = pConvertView
    val viewHolder: ClsViewHolder
    if (ctrRecycledView == null) {
      ctrRecycledView = mObjLayoutInflater.inflate(intItemLayoutId, null)
      // configure view holder
      viewHolder = ClsViewHolder()
      viewHolder.pctTriangleOverlay = ViewUtils.pctFindImageView(ctrRecycledView, R.id.PCT_TRIANGLE_OVERLAY)
      // The overlay is hidden once when the holder is made and is never shown again in getView, so
      // recycled rows keep it hidden.
      viewHolder.pctTriangleOverlay.setVisibility(View.GONE)
      viewHolder.pctIcon = ViewUtils.pctFindImageView(ctrRecycledView, R.id.PCT_IMAGE)
      viewHolder.pctIcon.setBackgroundColor(Color.TRANSPARENT)
      viewHolder.lblText = ViewUtils.lblFindStandardLabel(ctrRecycledView, R.id.LBL_HEADLINE)
      ctrRecycledView.tag = viewHolder
    } else {
      // A recycled view is cast to the holder set above, which relies on every convert view having
      // come from this adapter.
      viewHolder = ctrRecycledView.tag as ClsViewHolder
    }
    val file = mArrItems[pPosition]
    val icon: Drawable? = when {
      // This case is checked first, so an entry named ".." gets the up icon even when it is also a
      // directory.
      file.name == ".." -> {
        mImgUp
      }
      file.isDirectory -> {
        // The folder icon follows canWrite at draw time; for example, a folder the app cannot
        // write to shows the read-only icon.
        if (file.canWrite()) mImgFolder else mImgFolderReadonly
      }
      else -> {
        mImgFile
      }
    }
    viewHolder.pctIcon.setImageDrawable(icon)
    viewHolder.lblText.text = file.name
    return ctrRecycledView
  }

  /**
   * loadIcons reads mCtrContainer for its resources, so it must stay after that assignment.
   */
  init {
    mCtrContainer = pCtrContainer
    mObjLayoutInflater = LayoutInflater.from(pCtrContainer.context)
    mArrItems = ArrayList()
    intItemLayoutId = R.layout.row_itf_single_line
    loadIcons()
  }
}
