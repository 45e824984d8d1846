/*
 * Lets the user pick a price description from a sectioned list, hands the chosen Description to a
 * ResultHolder passed under objCallbackAction, then closes. onPostInit sets up the list, an
 * adapter that uses this form as row callback with SmallCategory sections, and the tap handler. It
 * then starts retrievePriceDescriptions on ClsPriceFunction with a wait message. Cancel from the
 * menu closes the form without setting any value.
 */
package com.solbeVex.psl.client.forms;

import android.view.View;
import android.widget.AdapterView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.categories.SmallCategory;

import app.callback.ResultHolder;
import app.collection.StringKeyMap;
import app.collection.TypedMap;
import app.core.i18n.Translator;

import org.torsaNix.ViewUtils;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.ActionListener;
import org.torsaNix.actionmenu.ActionMenuManager;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.adapter.RowCallback;
import org.torsaNix.adapter.TableDtoAdapter;
import org.torsaNix.adapter.ViewState;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.forms.StateSnapshot;
import org.torsaNix.guiComponents.ItfLabel;
import org.torsaNix.guiComponents.ItfListView;
import org.torsaNix.guiComponents.holder.RowHolder;

public class FrmPriceDescriptionChooser extends BaseFormActivity implements RowCallback {
	private ItfListView listView;
	private TableDtoAdapter adapter;
	private ResultHolder<String> callback;
	private boolean fastScrollWasEnabled;

	public FrmPriceDescriptionChooser() {
		contentLayoutId = R.layout.frm_price_description_chooser;
	}

	private void finishWithDescription(StringKeyMap<Object> row) {
		if (callback != null) {
			// Without a holder the form still closes, just with no result.
			String description = row.strGet("Description");
			callback.setValue(description);
		}
		finish();
	}

	@Override
	protected void configureMenu(ActionMenuManager menu) {
		MenuAction item = menu.addAction(Translator.translate("Cancel"), R.drawable.cancel);
		item.setDescription(Translator.translate("Cancel the selection and close this window"));
		item.setPriority(MenuAction.Priority.MEDIUM);
		item.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent event) {
				finish();
			}
		});
	}

	@Override
	public void onPostInit() {
		super.onPostInit();
		setTitle(Translator.translate("Price Description Chooser"));
		if (objectList.containsKey("objCallbackAction")) {
			callback = (ResultHolder<String>) objectList.get("objCallbackAction");
		}
		listView = ViewUtils.findListView(this, R.id.LVW_LIST);
		registerComponent("lvwList", listView);
		ItfLabel emptyInfo = ViewUtils.findLabel(this, R.id.LBL_EMPTY);
		listView.setEmptyView(emptyInfo);
		adapter = listView.getItemAdapter();
		adapter.setListener(this);
		adapter.setLayoutInflater(inflater);
		adapter.setSectionGenerator(new SmallCategory());
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getContentAt maps the tapped position to its row data, which is passed on whole
				// and read for Description.
				StringKeyMap<Object> item = adapter.getContentAt(position);
				finishWithDescription(item);
			}
		};
		listView.setOnItemClickListener(listener);
		session.execute("functions.ClsPriceFunction", "retrievePriceDescriptions",
				this, Translator.translate("Reading Price descriptions..."));
	}

	@Override
	public void onListChanged() {
		// Restores the fast scroll setting that onFinish saved and switched off.
		listView.setFastScrollEnabled(fastScrollWasEnabled);
	}

	@Override
	public void onFinish() {
		// The current setting is saved before disabling it so onListChanged can put it back.
		fastScrollWasEnabled = listView.isFastScrollEnabled();
		listView.setFastScrollEnabled(false);
	}

	@Override
	public View createView(ViewState state) {
		RowHolder holder;
		View view;
		// A fresh row gets a new holder with its image area hidden; a recycled view reuses the
		// holder read from its tag.
		if (state.view == null) {
			holder = new RowHolder();
			view = holder.createView(inflater, state.container);
			holder.formModel = new StateSnapshot();
			holder.imageContainer.setVisibility(View.GONE);
		} else {
			view = state.view;
			holder = (RowHolder) view.getTag();
		}
		StringKeyMap<Object> params = state.data;
		holder.headline.setText(params.strGet("Description"));
		StateSnapshot snapshot = holder.formModel;
		// The snapshot is refreshed on every call so a recycled row points at its current data and
		// position, not the one it last showed.
		snapshot.values = params;
		snapshot.index = state.position;
		snapshot.component = holder;
		return view;
	}

	@Override
	public boolean matches(StringKeyMap<Object> item, String filter) {
		// Every row matches any filter, so filtering never hides a description.
		return true;
	}
}
