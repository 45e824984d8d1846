/*
 * Lists languages as rows showing an image looked up by key, the language name, a radio-style
 * marker for the selected key and a colored subtitle naming the translation source. The subtitle
 * checks a variable key first, then an AUTOMATIC source, and treats everything else as human
 * translation. setImageMap must be called before rows are drawn, since getView reads the map
 * without a null check, and setSelectedKey does not redraw by itself.
 */
package com.solbeVex.psl.client.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbeVex.psl.R;

import java.util.ArrayList;

import org.torsaNix.ViewUtils;

import app.collection.StringKeyMap;
import app.core.text.StringUtil;
import app.common.localization.Language;
import app.core.i18n.Translator;

public class TranslationListAdapter extends BaseAdapter {

  // Variables
  private final LayoutInflater inflater;
  private int layoutId;
  private ArrayList<Language> items;
  private StringKeyMap<Drawable> imageMap;
  private Drawable checkedDrawable;
  private Drawable uncheckedDrawable;
  private int automaticColor;
  private int humanColor;
  private int variableColor;
  private View parentView;
  private String selectedKey;

  public TranslationListAdapter(View parentView) {
    
    this.parentView = parentView;
    inflater = LayoutInflater.from(parentView.getContext());
    layoutId = R.layout.row_two_lines;
    items = new ArrayList<Language>();
    // Runs after parentView is assigned because initResources reads resources through it.
    initResources();
  }
  
  private void initResources() {
    
    Resources resources = parentView.getResources();
    checkedDrawable = resources.getDrawable(R.drawable.radiobutton_selected);
    uncheckedDrawable = resources.getDrawable(R.drawable.radiobutton_unselected);
    // Automatic and human subtitles use fixed red and green; only the variable color comes from
    // resources.
    automaticColor = Color.rgb(255, 0, 0);
    humanColor = Color.rgb(0, 255, 0);
    variableColor = resources.getColor(R.color.group_4_a);
  }
  
  public ArrayList<Language> getItems() {
    return items;
  }
  
  public void setItems(ArrayList<Language> items) {
    this.items = items;

    // Keeps the caller's list itself and redraws all rows.
    notifyDataSetChanged();    
  }
  
  /** Map which will contain key-drawable pairs for the current list. */
  public void setImageMap(StringKeyMap<Drawable> imageMap) {
    
    this.imageMap = imageMap;
  }
  
  public void setSelectedKey(String selectedKey) {
    
    // Does not call notifyDataSetChanged, so visible rows keep their old markers until the list is
    // redrawn.
    this.selectedKey = selectedKey;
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
    TranslationViewHolder viewHolder;
    if (convertView == null) {
      view = inflater.inflate(layoutId, null);
      viewHolder = new TranslationViewHolder();
      viewHolder.image = ViewUtils.findImageView(view, R.id.PCT_IMAGE);
      viewHolder.headline = ViewUtils.findTextView(view, R.id.LBL_HEADLINE);
      viewHolder.subtitle = ViewUtils.findTextView(view, R.id.LBL_LINE_2);
      viewHolder.smallImage = ViewUtils.findImageView(view, R.id.PCT_SMALL_IMAGE);
      // The triangle overlay is hidden once at inflation and never shown again, so it is not kept
      // in the holder.
      ImageView triangleImage = ViewUtils.findImageView(view, R.id.PCT_TRIANGLE_OVERLAY);
      triangleImage.setVisibility(View.GONE);
      // Clears the image background once per inflated row; recycled rows keep it cleared.
      viewHolder.image.setBackgroundColor(Color.TRANSPARENT);

      view.setTag(viewHolder);
    } else {
      view = convertView;
      viewHolder = (TranslationViewHolder)view.getTag();
    }
    
    Language curItem = items.get(position);
    String itemKey = curItem.getKey();
    // Called on the item key, so each item needs a non-null key; a null selectedKey leaves every
    // row unchecked.
    if (itemKey.equals(selectedKey)) {
      viewHolder.smallImage.setImageDrawable(checkedDrawable);
    } else {
      viewHolder.smallImage.setImageDrawable(uncheckedDrawable);
    }
    Drawable currentDrawable = imageMap.get(itemKey);
    viewHolder.image.setImageDrawable(currentDrawable);
    viewHolder.headline.setText(curItem.getName());
    // Checked first, so a variable key is labelled Variable whatever its source type.
    if (StringUtil.isVariableKey(itemKey)) {
      viewHolder.subtitle.setText(Translator.translate("Source: Variable"));
      viewHolder.subtitle.setTextColor(variableColor);
    } else if (curItem.getSourceType() == Language.SourceType.AUTOMATIC) {
      viewHolder.subtitle.setText(Translator.translate("Source: Automatic translation"));
      viewHolder.subtitle.setTextColor(automaticColor);
    } else {
      viewHolder.subtitle.setText(Translator.translate("Source: Human translation"));
      viewHolder.subtitle.setTextColor(humanColor);
    }

    return view;
  }

  private static final class TranslationViewHolder {
    
    public ImageView image;
    public ImageView smallImage;
    public TextView headline;
    public TextView subtitle;
    
  }
  
}
