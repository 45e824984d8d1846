/*
 * Abstract contract for producing row views with a TableDtoAdapter and for reporting view-type and
 * item counts.
 */
package org.torsaNix.h.dispatch.inheritance;

import android.view.View;
import android.view.ViewGroup;

import org.torsaNix.adapter.TableDtoAdapter;

public abstract class RowRenderer {

    public abstract int getViewTypeCount();

    public abstract View render(int position, View convertView, ViewGroup parent, TableDtoAdapter tableDtoAdapter);

    public abstract int getItemCount();
}
