/*
 * Mutable holder that passes a row's view, container, position, item id and data to createView.
 */
package org.torsaNix.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.collection.StringKeyMap;

public class ViewState{

    public View view;
    public Integer itemId;
    public ViewGroup container;
    public int position;
    public StringKeyMap<Object> data;

}
