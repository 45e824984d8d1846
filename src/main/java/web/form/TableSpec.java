/*
 * Holds the settings of one table: its option list, name, empty-table text, the editing, search,
 * scrolling, paging and multi-select flags, and a map of column specs keyed by string. Only the
 * name and the option list can be read back through this class.
 */
package web.form;

import app.collection.StringKeyMap;

// ! Table data: options and column specs.
// ! 表格数据：选项和列规格。
public class TableSpec {
    /**
     * options has no initializer, so getOptions returns null until setOptions is called; every
     * other field starts with a value.
     */
    private OptionList options;
    private String name = "";
    private boolean multiSelect = false;
    private String emptyText = "";
    private boolean editable = false;
    private boolean searchable = false;
    private boolean scrollable = false;
    private boolean paged = false;
    private StringKeyMap<ColumnSpec> columns = new StringKeyMap<ColumnSpec>();

    public OptionList getOptions() {
        return options;
    }

    public String getName() {
        return name;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
 
    public void setPaged(boolean paged) {
        this.paged = paged;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setColumns(StringKeyMap<ColumnSpec> columns) {
        this.columns = columns;
    }

    public void setOptions(OptionList options) {
        this.options = options;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }
 
    public void setName(String name) {
        this.name = name;
    }
}
