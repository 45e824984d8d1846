/*
 * Callbacks for building row views, matching a row against a style value, and reacting to list
 * changes and completion.
 */
package org.torsaNix.adapter;

import android.view.View;

import app.collection.StringKeyMap;

public interface RowCallback {

    View createView(ViewState state);

    boolean matches(StringKeyMap<Object> row, String serviceStyleValue);

    void onListChanged();

    void onFinish();

}
