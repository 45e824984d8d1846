/*
 * Dropdown field built from an inflated layout: a clickable row that shows the selected item's
 * label and, optionally, its image. Items arrive in an OptionList through setDataSet or
 * setDataTransferValue, and the selection is kept as an index into that list. A click opens an
 * ElementChooser; its pick comes back through setValue to selectValue, which finds the item by
 * value and extra keys and calls setSelection. setSelection updates the label and image and
 * notifies the value listener. getValue reports the selection as an OptionList that holds only the
 * selected value and attributes.
 */
package org.torsaNix.guiComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.image.ImageLoader;
import com.solbeVex.psl.client.image.ImageManager;

import org.torsaNix.ItfApplicationBase;
import org.torsaNix.ViewUtils;
import org.torsaNix.dialogs.Dialogs;
import org.torsaNix.dialog.ElementChooser;
import org.torsaNix.dialog.ElementSelectionListener;
import app.collection.StringKeyMap;
import web.form.ComponentSpec;
import web.form.OptionItem;
import web.form.OptionList;
import app.error.NetworkException;
import app.core.i18n.Translator;

import java.util.ArrayList;

public class ItfDropdown extends FrameLayout implements DataBindable, DataTransferable  {
	private boolean showImages;
	private boolean firstValueAsEmpty;
	private int defaultImage;
	private ImageManager imageManager;
	private ImageView imageView;
	private boolean dataTransferEnabled = true;
	private ArrayList<OptionItem> items;
	/**
	 * -1 means nothing is selected; otherwise this is an index into items.
	 */
	private int selectedIndex = -1;
	private ItfSpacer spacer;
	private Context context;
	private ImageLoader imageLoader;
	private DropdownValueListener valueChangedListener = null;
	/**
	 * One holder is reused for every notification, and its item is overwritten on each selection.
	 */
	private DropdownSelection selectionHolder = new DropdownSelection();
	private ItfLabel label;
	private ItfApplicationBase application;
	/**
	 * True only while setDataTransferValue runs, so that selectValue falls back to the first item
	 * instead of throwing when a value is not found.
	 */
	private boolean settingValue = false;

	public ItfDropdown(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		readAttributes(context, attrs);
	}

	/**
	 * The value is compared with equals. Extra keys are compared only when given, so a null map
	 * matches on value alone.
	 */
	private boolean matchesAt(int index, Object value, StringKeyMap<Object> extraKeys) {
		OptionItem item = items.get(index);
		if(!value.equals(item.value)) return false;
		if((extraKeys == null) || extraKeys.equals(item.attributes)) return true;
		return false;
	}

	/**
	 * The image loader comes from the application's server connection and stays null when no
	 * application instance exists. The image and spacer start hidden until setBlnShowImages turns
	 * them on.
	 */
	private void initView(Context context) {
		application = ItfApplicationBase.getInstance();
		if(application != null) imageLoader = application.getServerConnection();
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.itf_dropdown, this);
		LinearLayout container = ViewUtils.findLinearLayout(this, R.id.CMB_DROPDOWN); 
		container.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showSelectionDialog();
			}}); 
		imageView = ViewUtils.findImageView(this, R.id.PCT_IMAGE);
		imageView.setVisibility(View.GONE);
		spacer = ViewUtils.findView(this, R.id.SPC_SPACER_1, ItfSpacer.class);
		spacer.setVisibility(View.GONE);
		label = ViewUtils.findLabel(this, R.id.LBL_DESCRIPTION);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItfDropdown);
		setBlnShowImages(a.getBoolean(R.styleable.ItfDropdown_showImages, false));
		a.recycle();		
	}

	/**
	 * The chooser gets the current items plus the current value and attributes, so it can show the
	 * current pick. With images on, it is also given defaultImage and the image manager.
	 */
	private void showSelectionDialog() {
		ElementChooser chooser = new ElementChooser();
		chooser.setCallback(new ElementSelectionListener(){
			@Override
			public void onElementSelected(OptionItem item) {
				onDialogSelected(item);
				
			}});
		OptionList list = new OptionList();
		list.items = this.items;
		OptionItem seledValue = getSelectedEntry();
		if(seledValue != null){
			list.selectedValue = seledValue.value;
			list.dataSet = seledValue.attributes;
		}
		String title = Translator.translate("Please, select an option");
		if(showImages){
			chooser.setItemLayout(defaultImage);
			chooser.setStyle(imageManager);
			chooser.showChooser(title, list, context);
		}
		else chooser.showSingleChoice(title, list, context);			
	}

	private void onDialogSelected(OptionItem item) {
		setValue(item);
	}

	/**
	 * A null image name shows the default resource. Otherwise the image manager builds the URL,
	 * and the loader fetches it with loading and error placeholders.
	 */
	private void setImage(String itemImageName) {
		if(itemImageName == null) imageView.setImageResource(defaultImage);
		else {
			String url = imageManager.getImageUrl(itemImageName);
			imageLoader.load(url, imageView, R.drawable.loading, R.drawable.loading_error);
		}
	}

	@Override
	public Object getValue() {
		OptionList val = new OptionList();
		OptionItem sel = getSelectedEntry();
		if(sel != null){
			val.selectedValue = sel.value;
			val.dataSet = sel.attributes;
		}
		return val;
	}

	@Override
	public void bind(ComponentSpec spec, boolean enabled) {
		setEnabled(enabled);
		// A hidden field has its first item treated as empty from then on. Binding a visible spec
		// does not reset the flag.
		if(!spec.isVisible()) firstValueAsEmpty = true;
	}

	@Override
	public boolean isDataTransferEnabled() {
		return dataTransferEnabled;
	}

	@Override
	public boolean isValid(ComponentSpec spec) {
		// Hidden fields always pass. Otherwise a missing selection shows a warning that uses the
		// spec's default value as the field name.
		if(!spec.isVisible()) return true;
		if(validateSelection(spec.getDefaultValue())) return true;
		return false;
	}

	public boolean getBlnFirstValueAsEmpty() {
		return firstValueAsEmpty;
	}

	public int getIntDefaultImage() {
		return defaultImage;
	}

	public ImageManager getObjImageManager() {
		return imageManager;
	}

	public DropdownValueListener getObjValueChangedListener() {
		return valueChangedListener;
	}

	public boolean hasSelection() {
		if(selectedIndex == -1) return false;
		// With firstValueAsEmpty set, index 0 counts as no selection, for example a placeholder
		// entry at the top of the list.
		if((selectedIndex == 0) && (firstValueAsEmpty)) return false;
		return true;
	}

	public boolean validateSelection(String fieldName){
		if(hasSelection()) return true;
		Dialogs.showWarning(Translator.translate("The field '") + fieldName + Translator.translate("' must be completed"), getContext());
		requestFocus();
		return false;
	}

	public OptionItem getEntry(int index) {
		return items.get(index);
	}

	public OptionItem getSelectedEntry() {
		if(selectedIndex == -1) return null;
		return getEntry(selectedIndex);
	}
	
	public Object getSelectedValue(){
		OptionItem e =  getSelectedEntry();
		if(e != null) return e.value;
		return null;
	}

	/**
	 * An empty list does nothing, and a null value selects index 0. The last item decides whether
	 * the list uses extra keys, and a call of the other kind throws. The first match wins. For
	 * example, with items [A, B], value B and no extra keys, matchesAt fails at 0 and succeeds at
	 * 1, so setSelection(1) runs.
	 */
	public void selectValue(Object value, StringKeyMap<Object> extraKeys) {
		if(items.size() == 0) return;
		if(value== null){
			setSelection(0);
			return;			
		}
		int size = items.size();
		OptionItem lastItem = items.get(size - 1);
		if(extraKeys == null){
			if(lastItem.attributes != null){
				String msg = "Attempt to set a single key value in a Dropdown containing extra keys.\n";
				msg += "Value attempted to set: " + value.toString();
				throw new RuntimeException(msg);
			}
		}
		else
			if(lastItem.attributes == null){
				String msg = "Attempt to set multiple key values in a Dropdown containing only single key values.\n";
				msg += "Main key value attempted to set: " + value.toString() + "\n";
				msg += "Extra key values attempted to set: " + extraKeys.toString();
				throw new RuntimeException(msg);
			}			
		for(int n = 0; n < items.size(); n++){
			if(matchesAt(n, value, extraKeys)){
				setSelection(n);
				return;
			}
		}
		// Outside a data transfer, a missing value throws a NetworkException that lists the value
		// and the items. During a transfer the first item is selected instead.
		if(!settingValue){
			String msg = "Error trying to set a value in a ItfDropdown control: value not found.";
			msg += "Value intended to set: " + value.toString();
			if(extraKeys != null) msg += "\nExtra keys: " + extraKeys.toString();
			msg += "\nItems: " + items.toString();
			throw new NetworkException(msg);
		}
		if(items.size() != 0) setSelection(0);
	}

	public void setBlnFirstValueAsEmpty(boolean firstValueAsEmpty) {
		this.firstValueAsEmpty = firstValueAsEmpty;
	}

	public void setBlnShowImages(boolean showImages) {
		this.showImages = showImages;
		if(showImages){
			imageView.setVisibility(View.VISIBLE);
			spacer.setVisibility(View.VISIBLE);
		}
		else{
			imageView.setVisibility(View.GONE);
			spacer.setVisibility(View.GONE);			
		}
	}

	/**
	 * The list's items are kept as given, not copied, and the stored selection is then applied to
	 * them.
	 */
	public void setDataSet(OptionList list){
		items = list.items;
		selectValue(list.selectedValue, list.dataSet);
	}


	public void setDataTransferEnabled(boolean dataTransferEnabled) {
		this.dataTransferEnabled = dataTransferEnabled;
	}

	@Override
	public void setDataTransferValue(Object value) {
		settingValue = true;
		// A value that is not an OptionList is matched by value alone, with no extra keys.
		if(value instanceof OptionList) setDataSet((OptionList) value);
		else setValue(value);
		settingValue= false;	
	}

	public void setIntDefaultImage(int defaultImage) {
		this.defaultImage = defaultImage;
	}

	public void setObjImageManager(ImageManager imageManager) {
		this.imageManager = imageManager;
	}

	public void setObjValueChangedListener(
			DropdownValueListener valueChangedListener) {
		this.valueChangedListener = valueChangedListener;
	}

	/**
	 * The index must be valid for items, or getEntry throws. The listener is notified even when
	 * the index has not changed.
	 */
	public void setSelection(int index) {
		OptionItem selected = getEntry(index);
		label.setText(selected.label);
		if(showImages) setImage(selected.key);
		selectedIndex = index;
		if(valueChangedListener != null){
			selectionHolder.item = selected;
			valueChangedListener.onValueSelected(selectionHolder);			
		}
	}

	public void setValue(Object value) {
		selectValue(value, null);
	}
	
	/**
	 * The dialog path uses this overload, so the chosen item's value and attributes are both
	 * matched.
	 */
	public void setValue(OptionItem item) {
		selectValue(item.value, item.attributes);
		
	}

	public interface DropdownValueListener{
		void onValueSelected(DropdownSelection selection);
	}

	public class DropdownSelection{
		public OptionItem item;
	}

	@Override
	public boolean acceptsValue(Object value) {
		return true;
	}
}
