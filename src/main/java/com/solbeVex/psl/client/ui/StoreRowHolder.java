/*
 * Row holder for store rows: uses the row_store layout and, besides the inherited bindings, finds
 * the privacy indicator image that StoreRowRenderer fills in.
 */
package com.solbeVex.psl.client.ui;

import android.view.View;
import android.widget.ImageView;

import com.solbeVex.psl.R;

import org.torsaNix.ViewUtils;
import org.torsaNix.guiComponents.holder.RowHolder;

/**
 * @see StoreRowRenderer
 */
public class StoreRowHolder extends RowHolder {
  public ImageView privacyIndicator;
  public StoreRowHolder() {
    this.layoutId = R.layout.row_store;
  }
  
  @Override
  public void bindViews(View layout) {
    super.bindViews(layout);
    privacyIndicator = ViewUtils.findImageView(layout, R.id.PCT_PRIVACY_INDICATOR);
  }
}
