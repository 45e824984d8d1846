/*
 * Holds display settings for one table column: header, tooltip, width, alignment, sort order, a
 * priority and several flags, each with a setter. Only visibility, resizability, sort order and
 * priority can be read back here. Flags start false, width and priority at zero, alignment at LEFT
 * and the order at ASCENDENT.
 */
package web.form;

import app.report.Alignment;

public class ColumnSpec {
    private String header = "";
    private String tooltip = "";
    private int width = 0;
    private Alignment alignment = Alignment.LEFT;
    private boolean sortable = false;
    /**
     * hidden and visible are separate fields with no link between them; setting one leaves the
     * other as it was.
     */
    private boolean hidden = false;
    private boolean resizable = false;
    private boolean visible = false;
    private int priority = 0;
    private SortOrder sortOrder = SortOrder.ASCENDENT;

    public enum SortOrder { ASCENDENT, DESCENDENT }  

    public boolean isVisible() {
        return visible;
    }

    public boolean isResizable() {
        return resizable;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public int getPriority() {
        return priority;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
