/*
 * Picks an image handler and a privacy icon for each store row from its "strUser" attribute: the
 * value "[PRIVATE]" selects the private manager and icon, any other value the public ones. The two
 * ImageManager instances differ only in their final boolean argument. loadIcons must run before
 * rows are decorated, or the indicators get null drawables.
 */
package com.solbeVex.psl.client.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.image.ImageManager;

import org.torsaNix.ViewUtils;
import org.torsaNix.filebrowser.SelectionRowAdapter;
import org.torsaNix.guiComponents.holder.RowHolder;

public class StoreRowRenderer extends SelectionRowAdapter.RowHooks {
  private final ImageManager privateStore = new ImageManager(null, "store", false);
  private final ImageManager publicStore = new ImageManager(null, "store", true);
  private Drawable privateIcon;
  private Drawable publicIcon;
  
  @Override
  protected RowHolder createRow(SelectionRowAdapter.RowKey key) {
    return new StoreRowHolder();
  }
  
  @Override
  protected void bindRow(SelectionRowAdapter.RowContext rowContext) {
    String user = (String)rowContext.item.getAttribute("strUser");
    // Every item must carry a non-null strUser string, since equals is called on the attribute
    // itself.
    if (user.equals("[PRIVATE]")) {
      rowContext.handler = privateStore;
    } else {
      rowContext.handler = publicStore;
    }
  }
  
  @Override
  protected void decorateRow(SelectionRowAdapter.RowState rowState) {
    // The cast holds because createRow always returns a StoreRowHolder.
    final StoreRowHolder row = (StoreRowHolder) rowState.row;

    String user = (String)rowState.data.getAttribute("strUser");
    if (user.equals("[PRIVATE]")) {
      row.privacyIndicator.setImageDrawable(privateIcon);
    } else {
      row.privacyIndicator.setImageDrawable(publicIcon);
    }
  }

  public void loadIcons(Resources appResources) {
    privateIcon = ViewUtils.getDrawable(appResources, R.drawable.vct_private_s2);
    publicIcon = ViewUtils.getDrawable(appResources, R.drawable.vct_public_s2);
  }
}
