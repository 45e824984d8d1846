/*
 * Backs a list of credit rows, each showing a description and an optional URL line. getView
 * inflates row_credit only when no recycled view is given, caches its two text views in a holder
 * kept as the view tag, and fills them from the item at that position. setItems replaces the whole
 * list and notifies the list view to redraw.
 */
package com.solbeVex.psl.client.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solbeVex.psl.R;

import java.util.ArrayList;

import org.torsaNix.ViewUtils;

import app.core.text.StringUtil;

public class CreditListAdapter extends BaseAdapter {

  private final LayoutInflater inflater;
  
  private int layoutId;
  private ArrayList<CreditItem> items;

  public CreditListAdapter(View parentView) {

    inflater = LayoutInflater.from(parentView.getContext());
    layoutId = R.layout.row_credit;
    items = new ArrayList<CreditItem>();
  }
  
  public ArrayList<CreditItem> getItems() {
    return items;
  }
  
  public void setItems(ArrayList<CreditItem> items) {
    // Keeps the caller's list itself; a null list would make getCount fail.
    this.items = items;

    notifyDataSetChanged();    
  }
  
  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {

    // Every item reports id 0, so ids cannot tell items apart.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View view;
    CreditViewHolder viewHolder;
    if (convertView == null) {
      view = inflater.inflate(layoutId, null);
      viewHolder = new CreditViewHolder();
      viewHolder.description = ViewUtils.findTextView(view, R.id.LBL_DESCRIPTION);
      viewHolder.url = ViewUtils.findTextView(view, R.id.LBL_URL);
      view.setTag(viewHolder);
    } else {
      view = convertView;
      viewHolder = (CreditViewHolder)view.getTag();
    }
    
    CreditItem curItem = items.get(position);
    viewHolder.description.setText(curItem.description);
    // The URL is made visible again explicitly because a recycled row may have been hidden for an
    // earlier item; without text it is set GONE so the row collapses to the description.
    if (StringUtil.hasText(curItem.url)) {
      viewHolder.url.setVisibility(View.VISIBLE);
      viewHolder.url.setText(curItem.url);
    } else {
      viewHolder.url.setVisibility(View.GONE);
    }

    return view;
  }

  private static final class CreditViewHolder {
    
    public TextView description;
    public TextView url;
    
  }
  
  public static final class CreditItem {
    
    public String description;
    public String url;
    
  }
}
