/*
 * Renders a row by filling a reused ViewState with the data for the stored item id and handing it
 * to the adapter listener's createView; the row count comes from the host section.
 */
package org.torsaNix.h.dispatch.inheritance;

import android.view.View;
import android.view.ViewGroup;

import org.torsaNix.adapter.TableDtoAdapter;
import org.torsaNix.adapter.ViewState;

public class DefaultRowRenderer extends RowRenderer {

    @SuppressWarnings("unused")
    private TableDtoAdapter owner;
    private Integer itemIdValue;
    private SectionItem host;
    /**
     * One ViewState is reused for every render call, so createView must not keep a reference to
     * it.
     */
    private ViewState state=new ViewState();

    public DefaultRowRenderer(TableDtoAdapter owner){
        this.owner=owner;
    }

    @Override
    public View render(int position, View convertView, ViewGroup parent, TableDtoAdapter context) {
        // Data is looked up by itemIdValue, not by position, so setItemId must be called before
        // rendering.
        state.data=context.getDataItem(itemIdValue);
        state.itemId=itemIdValue;
        state.view=convertView;
        state.container=parent;
        state.position=position;
        return context.getListener().createView(state);
    }

    @Override
    public int getViewTypeCount() {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Needs setHost to have been called first.
        return host.getRowCount();
    }

    public Integer getItemId() { return itemIdValue; }

    public SectionItem getHost() {
        return host;
    }

    public void setItemId(Integer itemIdValue) {
        this.itemIdValue = itemIdValue;
    }

    public void setHost(SectionItem s) {
        host=s;
    }
}
