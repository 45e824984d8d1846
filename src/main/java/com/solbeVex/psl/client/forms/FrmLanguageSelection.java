/*
 * Shows the available languages with their flags and reports the tapped language's code to a
 * LanguageCallback passed in objectList under objCallbackAction. onPostInit wires the cancel
 * button, the list and its adapter, and marks the code in strLanguageCode as selected. It then
 * fills the list, adding a "[Default Language]" entry with an earth icon that sorts to the top.
 */
package com.solbeVex.psl.client.forms;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ui.TranslationListAdapter;

import app.collection.StringKeyMap;
import app.collection.TypedMap;
import app.common.localization.Language;
import app.common.localization.LocalizationManager;
import app.core.i18n.Translator;
import app.core.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import org.torsaNix.ViewUtils;
import org.torsaNix.guiComponents.ItfLabel;

public class FrmLanguageSelection extends PslBaseForm {
	private ListView listView;
	private TranslationListAdapter adapter;
	private LanguageCallback callback;

	public FrmLanguageSelection() {
		contentLayoutId = R.layout.frm_language_selection;
	}

	private void populateLanguages() {
		Resources resources = getResources();
		TypedMap ids = pslApp.getFlagIds();
		LinkedHashMap<String, Language> list = LocalizationManager.getInstance().getLanguages();
		ArrayList<Language> items = new ArrayList<>(0);
		StringKeyMap<Drawable> images = new StringKeyMap<>();
		Language none = new Language();
		none.setCode("");
		none.setName(Translator.translate("[Default Language]"));
		items.add(none);
		// Icons are keyed by language code so the adapter can match each item to its picture.
		images.add("", resources.getDrawable(R.drawable.earth));
		for (Language language : list.values()) {
			items.add(language);
			String code = language.getCode();
			// The flag resource id is looked up by the language code in the app's flag id map.
			Integer resourceId = (Integer) ids.get(code);
			images.add(code, resources.getDrawable(resourceId));
		}
		adapter.setImageMap(images);
		// Sorting happens after the icons are mapped; the map is keyed by code, so the list order
		// does not affect it.
		Collections.sort(items, new LanguageComparator());
		adapter.setItems(items);
	}

	/**
	 * Entries with an empty code sort first; the rest compare by upper-cased name, so "english"
	 * and "French" order as ENGLISH before FRENCH.
	 */
	private static final class LanguageComparator implements Comparator<Language> {
		@Override
		public int compare(Language lan1, Language lan2) {
			if (StringUtil.isEmpty(lan1.getCode())) {
				return -1;
			} else if (StringUtil.isEmpty(lan2.getCode())) {
				return 1;
			}
			return lan1.getName().toUpperCase().compareTo(lan2.getName().toUpperCase());
		}
	}

	private void onLanguageClicked(AdapterView<?> parent, View view, int position, long id) {
		// With no callback a tap does nothing and the form stays open.
		if (callback == null) {
			return;
		}
		// The position indexes the adapter's sorted items, so it matches what the list shows.
		Language selectedLanguage = (Language) adapter.getItems().get(position);
		callback.onLanguageSelected(selectedLanguage.getCode());
		finish();
	}

	@Override
	public void onPostInit() {
		super.onPostInit();
		setTitle(Translator.translate("Language Selection"));
		if (objectList.containsKey("objCallbackAction")) {
			callback = (LanguageCallback) objectList.get("objCallbackAction");
		}
		Button cancelButton = ViewUtils.findPlainButton(this, R.id.BTN_CANCEL);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = ViewUtils.findListView2(this, R.id.LVW_LIST);
		ItfLabel emptyInfo = ViewUtils.findLabel(this, R.id.LBL_EMPTY);
		listView.setEmptyView(emptyInfo);
		adapter = new TranslationListAdapter(listView);
		adapter.setSelectedKey(objectList.strGet("strLanguageCode"));
		listView.setAdapter(adapter);
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onLanguageClicked(parent, view, position, id);
			}
		};
		listView.setOnItemClickListener(listener);
		populateLanguages();
	}

	public interface LanguageCallback {
		public void onLanguageSelected(String code);
	}
}
