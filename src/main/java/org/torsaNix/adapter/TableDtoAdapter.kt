/*
 * Backs an Android list view with rows built from an ItemSequence. setData copies the rows into
 * dataItems keyed by index, then buildListItems lays out a flat listItems list in which a header
 * row, chosen by the section generator's title, comes before each run of data rows sharing that
 * title. Sections whose isExpanded flag is true keep their children out of listItems.
 * toggleSection, removeItem and the filter edit listItems in place and shift later sections
 * through updateSectionOffsets. listener must be set before any refresh, because every
 * notifyDataSetChanged calls it.
 */
package org.torsaNix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.SectionIndexer
import app.collection.StringKeyMap
import app.collection.TypedMap
import web.form.ItemSequence
import org.torsaNix.h.dispatch.inheritance.DefaultRowRenderer
import org.torsaNix.h.dispatch.inheritance.RowRenderer
import org.torsaNix.h.dispatch.inheritance.SectionItem
import org.torsaNix.guiComponents.binding.RowBinder as ContentCache

class TableDtoAdapter() : BaseAdapter(), SectionIndexer {

    /**
     * Data rows keyed by their index in the last ItemSequence given to setData. removeItem deletes
     * keys without renumbering, so the remaining ids stay stable.
     */
    lateinit var dataItems: TypedMap<Int, StringKeyMap<Any?>>
        private set

    /**
     * Created only when cacheContent is true at the time setData runs, sized to the data row count
     * and indexed by data id. The accessors below use !! and throw if it was never created.
     */
    private var contentCaches: Array<ContentCache?>? = null

    // listview item creation properties
    var cacheContent: Boolean = false
    lateinit var listener: RowCallback
    private var sectionGenerator : RowBinder? = null
    lateinit var layoutInflater: LayoutInflater
    private var sectionItems = ArrayList<SectionItem>()
    private var listItems = ArrayList<RowRenderer>()

    /**
     * Titles of sections whose isExpanded flag is set. It survives rebuilds, so a section with the
     * same title gets the same flag after refreshListItems or filtering.
     */
    private var expandedSections: StringKeyMap<String?> = StringKeyMap()
    private var filterText: String = ""

    val listFilter: ListFilter = ListFilter()
    inner class ListFilter: Filter(){
        // Android's Filter runs this off the UI thread and hands the result to publishResults on
        // the UI thread. A non-empty constraint scans only the current listItems, so rows already
        // hidden under a flagged section are not tested.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            if(constraint == null || constraint.isEmpty()){
                filterText = ""
                val items = buildListItems()
                results.values = items
                results.count = items.size
            }else{
                filterText = constraint.toString()
                val listItems = ArrayList<RowRenderer>()
                sectionItems  = ArrayList()
                var       section: SectionItem? = null
                for(i in 0..getListItems().size - 1){
                    val item = getListItems()[i]
                    // Only view type 0 rows are data rows; old headers are skipped and new ones
                    // are made for the matches.
                    if(item.viewTypeCount != 0) continue
                    item as DefaultRowRenderer
                    val data = this@TableDtoAdapter.dataItems[item.itemId]
                    val matches = listener.matches(data,constraint.toString())

                    if (matches) {
                        // do we need to add a section header object to the listorib?
                        // if so put that in first ofcourse
                        section = getOrCreateSection(listItems , data, section)

                        val collapsed = section?.let {
                            item.host = it
                            it.addItem(item)
                            it.isExpanded
                        } ?: false

                        if (!collapsed) listItems.add(item)
                    }
                }
                results.values = listItems
                results.count = listItems.size
            }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            @Suppress("UNCHECKED_CAST")
            if(results.values != null){
                this@TableDtoAdapter.listItems = results.values as ArrayList<RowRenderer>
            }else{
                getListItems().clear()
            }
            notifyDataSetChanged()
        }
    }

    private fun buildListItems(): ArrayList<RowRenderer>{
        val listItems = ArrayList<RowRenderer>()
        var section: SectionItem? = null
        sectionItems = ArrayList()
        for (entry in dataItems.entries) {
            //loop data items, generate section items for them, etc.
            val itemId: Int = entry.key
            section = getOrCreateSection(listItems, entry.value, section)
            val item= DefaultRowRenderer(this)
            item.itemId = itemId
            item.host = section
            val collapsed =
                    section?.let{
                        it.addItem(item)
                        it.isExpanded
                    } ?: false

            if (!collapsed) {
                listItems.add(item)
            }
        }
        return listItems
    }


    private fun collapseSection(section: SectionItem) {
        // Removes childCount rows at the same index nextRowIndex; each removeAt pulls the next row
        // into place. Example: nextRowIndex 5 with 3 children removes the rows that were at 5, 6
        // and 7.
        val sectionIdx = section.nextRowIndex
        val childCount = section.getChildCount()
        // remove children
        for (i in 0..childCount - 1) listItems.removeAt(sectionIdx)

        section.isExpanded = true
        expandedSections.add(section.title, section.title)
        // Sections from index rowCount+1 onward move up by the child count, for example -3 rows;
        // section indexes stay the same.
        updateSectionOffsets(section.rowCount + 1, section.getChildCount() * -1, 0)
    }

    private fun loadDataItems(currentDtoData: ItemSequence) {
        dataItems = TypedMap<Int, StringKeyMap<Any?>>()
        // Ids run from 0 to size-1, matching the cache slots.
        if (cacheContent) contentCaches = arrayOfNulls(currentDtoData.size())
        // copy over items
        for (dataRowId in 0..currentDtoData.size() - 1) dataItems.add(dataRowId, currentDtoData.get(dataRowId))
    }

    /**
     * Adds all items within a section back as listitems at a position in the listitems collection
     */
    private fun expandSection(section: SectionItem) {
        var nextRowIndex = section.nextRowIndex
        // Reinserts the children in the section's own order at consecutive positions.
        for (item in section.items.values) {
            listItems.add(nextRowIndex, item)
            nextRowIndex++
        }
        section.isExpanded = false
        expandedSections.remove(section.title)
        updateSectionOffsets(section.rowCount + 1, section.getChildCount(), 0)
    }

    /**
     * Will generate a new section for the given position if needed based on grouper
     * Section items are added on the fly and are accessed with the sections property
     */
    private fun getOrCreateSection(listItems: ArrayList<RowRenderer>, rowData: StringKeyMap<Any?>?, currentSection: SectionItem?): SectionItem? {
        // Without a generator there are no headers, and a null section means no row is hidden.
        if (sectionGenerator == null) {
            return null
        }
        val sectionTitle = sectionGenerator!!.getSectionTitle(rowData)
        // Only consecutive rows with equal titles share a section. If a title comes back after a
        // different one, a second section with that title is made: titles A, A, B, A give three
        // headers.
        return if (currentSection == null || sectionTitle != currentSection.title) {
            val newSectionItem = SectionItem(sectionTitle)
            // rowCount is the section's index in sectionItems; rowIndex is the header's position
            // in the list being built.
            newSectionItem.rowCount = sectionItems.size
            newSectionItem.rowIndex = listItems.size

            newSectionItem.isExpanded = expandedSections.containsKey(sectionTitle)
            sectionItems.add(newSectionItem)
            listItems.add(newSectionItem)
            newSectionItem
        } else {
            currentSection
        }
    }

    /**
     * When some items are removed from a section, all sections after this one
     * need to update their rowcount and rowindex to reflect the smaller list
     * and all items after them in the listitems collection move up one position
     */
    private fun updateSectionOffsets(startFrom: Int, rowOffset: Int, sectionOffset: Int) {
        val sectionCount = sectionItems.size
        // Advances each section from index startFrom to the end; a start at or past the end
        // changes nothing.
        if (startFrom < sectionCount) {
            for (i in startFrom..sectionCount - 1) sectionItems[i].advance(rowOffset, sectionOffset)
        }
    }

    fun removeItem(position: Int) {
        // Only data rows can be passed here; a header position fails the cast.
        val item = listItems[position] as DefaultRowRenderer
        val section = item.host

        // remove listitem
        listItems.removeAt(position)
        // also remove from dataitems
        dataItems.remove(item.itemId)
        // remove from section, and if that one is empty, remove that one too
        if (section != null) {
            section.removeItem(item.itemId)
            // The child is removed first. It sits after the header, so section.rowIndex still
            // points at the header. Example: section index 1 with its header at 4 and its only
            // child at 5: rows 5 and then 4 go. The section that is now at index 1 moves by -2
            // rows and -1 section.
            if (section.getChildCount() == 0) {
                listItems.removeAt(section.rowIndex)
                sectionItems.removeAt(section.rowCount)
                updateSectionOffsets(section.rowCount, -2, -1)
            } else {
                // Otherwise only later sections shift up one row.
                updateSectionOffsets(section.rowCount + 1, -1, 0)
            }
        }
        notifyDataSetChanged()
    }

    fun refreshListItems() {
        listItems = buildListItems()
        notifyDataSetChanged()
    }

    fun setContentCacheAt(viewBinder: ContentCache, dataId: Int) {
        // dataId is the same key as in dataItems.
        contentCaches!![dataId] = viewBinder
    }

    fun setData(newData: ItemSequence) {
        loadDataItems(newData)
        listItems = buildListItems()
        notifyDataSetChanged()
    }

    fun setSectionGenerator(sectionGeneratorDesc: RowBinder?) {
        // Clears the stored section flags but does not rebuild; refreshListItems or setData must
        // run for the new grouping to show.
        sectionGenerator = sectionGeneratorDesc
        expandedSections = StringKeyMap()
    }

    fun toggleSection(toggler: SectionItem) {
        // A set flag means the children are hidden, so this branch puts them back into the list.
        if (toggler.isExpanded) {
            expandSection(toggler)
        } else {
            collapseSection(toggler)
        }
        notifyDataSetChanged()
    }

    fun getContentAt(position: Int): StringKeyMap<Any?>? {
        val dataItem = listItems[position] as DefaultRowRenderer
        return dataItems[dataItem.itemId]
    }

    override fun getItemId(position: Int): Long {
        // Returns the list position, not the data id; getDataKey gives the data id.
        return position.toLong()
    }

    override fun getItem(position: Int): Any {
        return listItems[position]
    }

    override fun getCount(): Int {
        return listItems.size
    }

    override fun getItemViewType(position: Int): Int {
        return listItems[position].viewTypeCount
    }

    override fun getViewTypeCount(): Int {
        // getItemViewType returns each row's viewTypeCount, which must stay 0 or 1 to fit this
        // count.
        return 2
    }

    override fun getPositionForSection(section: Int): Int {
        // An index past the last section maps to the last row, or to -1 when the list is empty.
        if (section >= sectionItems.size) return listItems.size - 1

        return sectionItems[section].rowIndex
    }

    override fun getSectionForPosition(position: Int): Int {
        if(sectionItems.isEmpty()){
            return 0
        }
        // Positions past the end are clamped to the last row.
        val p = if (position >= listItems.size) listItems.size - 1 else position
        return listItems[p].itemCount
    }

    override fun getSections(): Array<Any> {
        return sectionItems.toTypedArray<Any>()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowRenderer = listItems[position]
        return rowRenderer.render(position, convertView, parent, this)
    }

    fun getDataItem(dataItemId: Int?): StringKeyMap<Any?> {
        return dataItems.objSafeGet(dataItemId)
    }

    fun getListItems(): ArrayList<RowRenderer> {
        return listItems
    }

    fun expandAllSections() {
        // Flags every section that is not yet flagged, then rebuilds. Afterwards every section has
        // its flag set and its children out of the list.
        for (item in sectionItems) {
            if (!item.isExpanded) {
                expandedSections.add(item.title, item.title)
            }
        }
        refreshListItems()
    }

    fun collapseAllSections() {
        // Clears every flag and rebuilds, so every data row is listed under its header.
        for (item in sectionItems) {
            if (item.isExpanded) {
                expandedSections.remove(item.title)
            }
        }
        refreshListItems()
    }

    /**
     * Every refresh is wrapped by the listener, with onFinish before and onListChanged after the
     * framework notification.
     */
    override fun notifyDataSetChanged() {
        // Reading listener here throws if it was never set, so it must be assigned before setData,
        // toggles or removals.
        listener.onFinish()
        super.notifyDataSetChanged()
        listener.onListChanged()
    }

    fun getListItem(position: Int): RowRenderer {
        return listItems[position]
    }

    fun getDataKey(position: Int): Int? {
        return (listItems[position] as DefaultRowRenderer).itemId
    }

    fun clearContentCache(position: Int) {
        contentCaches!![position] = null
        notifyDataSetChanged()
    }

    fun resetContentCaches() {
        // Keeps the size from the last setData.
        contentCaches = arrayOfNulls(contentCaches!!.size)
        notifyDataSetChanged()
    }


    fun getContentCache(position: Int): ContentCache? {
        return contentCaches!![position]
    }

    fun getAllRows(): ItemSequence {
        var typedResult = ItemSequence()
        // Returns the remaining data rows in dataItems iteration order, without the removed ones.
        for(v in dataItems.values) typedResult.add(v)
        return typedResult
    }
}
