/*
 * Draws a section header row for a TableDtoAdapter list and keeps counters for the rows under it.
 * render reuses a recycled view through its ViewHolder tag, then sets the title and picks an icon
 * from isExpanded. rowIndex and rowCount change together through advance, and items holds child
 * renderers keyed by itemId.
 */
package org.torsaNix.h.dispatch.inheritance

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.collection.TypedMap
import com.solbeVex.psl.R
import org.torsaNix.ItfApplicationBase
import org.torsaNix.ViewUtils
import org.torsaNix.adapter.TableDtoAdapter
import org.torsaNix.guiComponents.ItfLabel

class SectionItem(val title: String) : RowRenderer() {

    /**
     * Returned by getItemCount, so it is kept apart from items.size and changes only through
     * advance.
     */
    var rowCount: Int = 0
    var rowIndex: Int = 0
    /**
     * Keyed by each renderer's itemId; removeItem takes that same id.
     */
    val items = TypedMap<Int, DefaultRowRenderer>()

    var isExpanded = true
    private val expandIcon: Drawable
    private val collapseIcon: Drawable

    init {
        val res = ItfApplicationBase.getInstance().appResources
        expandIcon = ViewUtils.getDrawable(res, R.drawable.vct_expand_s2)
        collapseIcon = ViewUtils.getDrawable(res, R.drawable.vct_collapse_s2)
    }

    @SuppressLint("InflateParams")
    override fun render(position: Int, convertView: View?, parent: ViewGroup, adapter: TableDtoAdapter): View {

        var view: View?
        val vh: ViewHolder

        // A recycled view must carry the ViewHolder tag set in this branch, or the cast below
        // fails.
        if (convertView == null) {
            view = adapter.layoutInflater.inflate(R.layout.row_section, null)
            vh = ViewHolder()
            vh.titleLabel = ViewUtils.findLabel(view!!, R.id.LBL_SECTION_TITLE)
            vh.indicator = ViewUtils.findImageView(view, R.id.PCT_SECTION_ACTION_INDICATOR)
            view.tag = vh
        } else {
            view = convertView
            vh = convertView.tag as ViewHolder
        }

        vh.titleLabel.text = title
        // Expanded sections show expandIcon and collapsed ones show collapseIcon.
        if (isExpanded) {
            vh.indicator.setImageDrawable(expandIcon)
        } else {
            vh.indicator.setImageDrawable(collapseIcon)
        }
        return view
    }

    override fun getItemCount(): Int {
        return rowCount
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    fun addItem(dataItem: DefaultRowRenderer) {
        items.add(dataItem.itemId, dataItem)
    }

    fun getChildCount(): Int {
        return items.size
    }

    /**
     * For example, rowIndex 4 gives 5.
     */
    val nextRowIndex: Int
        get() = rowIndex + 1

    // shifts the row index and the row count by the given deltas
    fun advance(rowIndexDelta: Int, rowCountDelta: Int) {
        // Deltas may be negative: rowCount 3 and rowIndex 2 with advance(1, -2) give rowCount 1
        // and rowIndex 3.
        rowCount += rowCountDelta
        rowIndex += rowIndexDelta
    }

    fun removeItem(itemId: Int) {
        items.remove(itemId)
    }

    override fun toString(): String {
        return title
    }

    // holds the views of a section row for reuse
    private class ViewHolder {
        lateinit var titleLabel: ItfLabel
        lateinit var indicator: ImageView
    }

    companion object
}
