/*
 * Base screen for a list backed by a server. onPostInit wires the list view, fast scroller, empty
 * view, search panel and status bars, then setInitialState runs the remote "initList" call. Its
 * callback, loadListData, reads the returned TableSpec, settles the sort order and starts
 * "fillList" through reloadList. Every remote call goes through the shared
 * BaseFormActivity.session, with its success Task set right before the execute call it belongs to.
 * Row taps, long presses and icon taps all fill the single selectedRow snapshot, which the Edit
 * and Delete row actions read later. Subclasses customise behaviour through the flags below, set
 * before onPostInit, and through the many empty or always-true hook methods.
 */
package org.torsaNix.forms;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.callback.ResultHolder;
import app.callback.Task;
import app.collection.StringKeyMap;
import app.core.text.StringUtil;
import app.core.i18n.Translator;
import web.form.OptionItem;
import web.form.OptionList;
import web.form.TableSpec;

import com.solbeVex.psl.R;

import java.util.ArrayList;

import org.torsaNix.ItfBitmap;
import org.torsaNix.KeyShortcuts;
import org.torsaNix.ViewUtils;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.ActionListener;
import org.torsaNix.actionmenu.ActionMenuManager;
import org.torsaNix.actionmenu.ActionMenus;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.dialogs.AnswerCallback;
import org.torsaNix.dialogs.Dialogs;
import org.torsaNix.dialog.ElementChooser;
import org.torsaNix.dialog.ElementSelectionListener;
import org.torsaNix.guiComponents.ItfActionButton;
import org.torsaNix.guiComponents.ItfButton;
import org.torsaNix.guiComponents.ItfLabel;
import org.torsaNix.guiComponents.ItfLinearLayoutGradient;
import org.torsaNix.guiComponents.ItfListView;
import org.torsaNix.guiComponents.ItfTextBox;
import org.torsaNix.guiComponents.fastScroll.FastScrollEvent;
import org.torsaNix.guiComponents.fastScroll.ItfFastScroll;
import org.torsaNix.guiComponents.holder.RowHolder;
import org.torsaNix.adapter.RowBinder;
import org.torsaNix.adapter.RowCallback;
import org.torsaNix.adapter.TableDtoAdapter;
import org.torsaNix.adapter.ViewState;
import org.torsaNix.h.dispatch.inheritance.RowRenderer;
import org.torsaNix.h.dispatch.inheritance.SectionItem;

public abstract class ListForm extends BaseForm implements RowCallback {
	// Request code used for the speech recognition activity
	private static int speechRequestCode = 0x01;
	/**
	 * Order choices from the loaded TableSpec, assigned in loadListData; its selectedValue is kept
	 * in step with selectedOrder whenever the order changes.
	 */
	private OptionList listConfig;
	private String selectedOrderDescription;
	protected ItfActionButton clearSearchButton;
	protected ItfActionButton hideSearchButton;
	protected ItfActionButton voiceSearchButton;
	/**
	 * Passed to the adapter's setCacheContent in onPostInit, so it must be set before that runs.
	 */
	protected boolean allowAdd = false;
	/**
	 * Read once in onPostInit; when true the adapter is notified of a data change each time a fast
	 * scroll ends.
	 */
	protected boolean showFastScroll = false;
	/**
	 * When true, refreshOrderBar keeps the order bar hidden even when an order is selected.
	 */
	protected boolean hasSearchBar = false;
	/**
	 * Filled by addRowActions in onPostInit and assigned by reference as the options of every new
	 * row holder, so all rows share this one list.
	 */
	protected ArrayList<MenuAction> menuActions = new ArrayList<>();
	protected boolean actionsReady = true;
	/**
	 * One snapshot reused for every click, long press and icon tap; Edit and Delete read its
	 * values and index, so they act on the row touched last.
	 */
	protected final StateSnapshot selectedRow = new StateSnapshot();
	/**
	 * Text last applied as a filter; new search text is compared with it to decide whether the
	 * adapter must first return to the full list, and onListFilled reapplies it after each
	 * fillList.
	 */
	protected String filterText = "";
	/**
	 * Fallback order: when empty the order bar is hidden; otherwise it is used when the server
	 * sent no selected order.
	 */
	protected String pendingOrder = "";
	/**
	 * Section generators keyed by order value, filled by subclasses in onOrderSchemesLoaded; an
	 * order with no entry gets no sections.
	 */
	private StringKeyMap<RowBinder> orderSchemes = new StringKeyMap<RowBinder>();
	protected ItfLinearLayoutGradient searchLayout;
	protected LinearLayout orderLayout;
	protected LinearLayout filterLayout;
	protected ItfLabel orderLabel;
	protected ItfLabel filterLabel;
	protected ItfTextBox searchText;
	protected ItfListView listView;
	protected ItfFastScroll fastScroll;
	protected String selectedOrder;
	protected TableSpec listData;
	protected TableDtoAdapter itemAdapter;
	protected Drawable emptyIcon;
	/**
	 * Drawable resource for the placeholder row icon; 0 leaves emptyIcon unset.
	 */
	protected int emptyIconRes;
	protected boolean listReady = false;
	/**
	 * 0 selects the built-in empty layout with its label and create button; any other value is
	 * inflated into the custom container, and emptyLabel and createButton stay null.
	 */
	protected int customEmptyLayoutRes = 0;
	protected Class<? extends FrmDetail> detailFormClass;

	/**
	 * Brings the order bar in line with the loaded configuration. Example: pendingOrder "name" and
	 * no order from the server, so selectedOrder becomes "name", its label is looked up and the
	 * matching section scheme is applied; the label is shown only when hasSearchBar is false.
	 */
	private void refreshOrderBar() {
		if (orderLayout == null) {
			return;
		}
		
		if (StringUtil.isNullOrEmpty(pendingOrder)) {
			this.setOrderVisibility(View.GONE);
			return;
		}

		if (StringUtil.isNullOrEmpty(selectedOrder)) {
			selectedOrder = pendingOrder;
			listConfig.selectedValue = selectedOrder;
		}

		// findSelectedItem resolves the option for selectedValue, which at this point equals
		// selectedOrder.
		OptionItem  selectedOption = listConfig.findSelectedItem();
		selectedOrderDescription = selectedOption.label;

		applyOrderScheme();

		if (!hasSearchBar) {
			this.setOrderText(selectedOrderDescription);
			this.setOrderVisibility(View.VISIBLE);
		} else {
			this.setOrderVisibility(View.GONE);
		}		
	}
	
	/**
	 * addItem and editItem open whatever class detailFormClass holds, so a subclass can assign its
	 * own detail screen after this runs.
	 */
	public ListForm() {
		this.contentLayoutId = R.layout.frm_list;
		this.horizontalStatusBarLayoutId = R.layout.lyt_list_horizontal_status_bar;
		this.detailFormClass = FrmDetail.class;
	}

	private ViewGroup emptyView;
	private ItfLabel emptyLabel = null;
	private ItfButton createButton = null;
	private EmptyViewHolder emptyHolder = new EmptyViewHolder();

	/**
	 * Wires the search panel, which starts hidden: each text change goes to onSearchTextChanged,
	 * and the three buttons clear the text, hide the panel and start dictation. The voice button
	 * is hidden when the app reports no speech recognition.
	 */
	private void setupSearchBar() {
		searchLayout = ViewUtils.findLinearLayoutGradient(this, R.id.LYT_SEARCH);
		
		searchLayout.setVisibility(View.GONE);

		searchText = ViewUtils.findTextBox(this, R.id.TXT_SEARCH);
		// Only onTextChanged is used; the other two callbacks are required by TextWatcher.
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onSearchTextChanged(s, start, before, count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		clearSearchButton = ViewUtils.findActionButton(this, R.id.BTN_CLEAR_SEARCH);
		MenuAction clearSearchAction = MenuAction.create(Translator.translate("Clear"), R.drawable.cancel);
		clearSearchAction.setDescription(Translator.translate("Clear the text used to filter the list items"));
		clearSearchAction.setPriority(MenuAction.Priority.MEDIUM);
		clearSearchAction.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent evt) {
				clearSearch();
			}
		});
		clearSearchButton.setObjAction(clearSearchAction);
		clearSearchButton.setObjPopupTip(ActionMenuManager.createPopup(this));

		hideSearchButton = ViewUtils.findActionButton(this, R.id.BTN_HIDE_SEARCH);
		MenuAction hideSearchAction = MenuAction.create(Translator.translate("Hide"), R.drawable.save);
		hideSearchAction.setDescription(Translator.translate("Hide the search panel"));
		hideSearchAction.setPriority(MenuAction.Priority.MEDIUM);
		hideSearchAction.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent evt) {
				hideSearch();
			}
		});
		hideSearchButton.setObjAction(hideSearchAction);
		hideSearchButton.setObjPopupTip(ActionMenuManager.createPopup(this));

		voiceSearchButton = ViewUtils.findActionButton(this, R.id.BTN_VOICE_SEARCH);
		MenuAction voiceSearchAction = MenuAction.create(Translator.translate("Voice Input"), R.drawable.microphone);
		voiceSearchAction.setDescription(Translator.translate("Enable to enter a search text using speech recognition"));
		voiceSearchAction.setPriority(MenuAction.Priority.MEDIUM);
		voiceSearchAction.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent evt) {
				startVoiceSearch();
			}
		});
		voiceSearchButton.setObjAction(voiceSearchAction);
		voiceSearchButton.setObjPopupTip(ActionMenuManager.createPopup(this));

		if (!BaseFormActivity.itfApp.isSpeechRecognitionAvailable()) {
			voiceSearchButton.setVisibility(View.GONE);
		}
	}

	private void onRowClick(View evt, int position) {
		// The view-type count tells the row kind here: 1 is a section header, 0 is a data row, and
		// any other count is ignored.
		RowRenderer item = itemAdapter.getListItem(position);
		if (item.getViewTypeCount() == 1) {
			SectionItem section = (SectionItem) item;
			itemAdapter.toggleSection(section);

			return;
		}

		if (item.getViewTypeCount() != 0) {
			return;
		}

		// A data row's content, key, position and holder are stored in selectedRow before
		// openItem, so later row actions see this row.
		selectedRow.values = itemAdapter.getContentAt(position);
		selectedRow.key = itemAdapter.getDataKey(position);
		selectedRow.index = position;
		// Relies on the row view's tag holding its RowHolder, which createView also assumes when
		// it reuses a view.
		selectedRow.component = (RowHolder) evt.getTag();
		openItem(selectedRow);
	}

	private boolean onRowLongClick(View evt, int position) {
		// Only data rows (count 0) react; returning false leaves the long press unconsumed.
		if (!isItemSelectable(position)) {
			return false;
		}

		selectedRow.values = itemAdapter.getContentAt(position);
		selectedRow.key = itemAdapter.getDataKey(position);
		selectedRow.index = position;
		selectedRow.component = (RowHolder) evt.getTag();
		return handleRowLongPress(selectedRow);
	}

	/**
	 * Choosing the current order again does nothing. Otherwise local state and the bar label
	 * change at once, the choice is saved with saveSettings, and only that call's success callback
	 * reloads the list through fillList.
	 */
	private void onOrderSelected(OptionItem selected) {		
		String newOrder = (String) selected.value;
		// selectedOrder must be non-null here; it is set from the server in loadListData or from
		// pendingOrder in refreshOrderBar.
		if (selectedOrder.equals(newOrder)) {
			return;
		}
		
		listConfig.selectedValue = newOrder;
		selectedOrder = newOrder;
		selectedOrderDescription = selected.label;
		
		applyOrderScheme();
		this.setOrderText(selectedOrderDescription);

		// The success task is set before execute so it applies to this saveSettings call.
		BaseFormActivity.session.setCallback(new Task() {
			@Override
			public void run() {
				onOrderChanged();
			}
		});
		// Sent under the same input name that reloadList uses for fillList.
		BaseFormActivity.session.addPendingInput("strSelectedPredefinedOrder", selectedOrder);
		BaseFormActivity.session.execute(serviceName, "saveSettings", this, Translator.translate("Saving list configuration..."));
	}

	private void onOrderChanged() {
		reloadList();
	}

	/**
	 * With a scheme the adapter groups rows into sections and the fast scroller takes the scheme's
	 * overlay sizes; without one, sectioning is switched off and the scroller's overlay scheme is
	 * left unchanged.
	 */
	private void applyOrderScheme() {
		if (orderSchemes.containsKey(selectedOrder)) {
			RowBinder scheme = orderSchemes.get(selectedOrder);
			itemAdapter.setSectionGenerator(scheme);
			fastScroll.setOverlaySizeScheme(scheme.getScroller());
		} else {
			itemAdapter.setSectionGenerator(null);
		}
	}

	/**
	 * Chooses between the built-in and a custom empty layout, stores the views in emptyHolder, and
	 * passes it to the onEmptyViewReady hook.
	 */
	private void setupEmptyView() {
		if (customEmptyLayoutRes == 0) {
			emptyView = (ViewGroup) this.findViewById(R.id.LYT_DEFAULT_EMPTY);
			emptyLabel = ViewUtils.findLabel(this, R.id.LBL_EMPTY);
			createButton = ViewUtils.findButton(this, R.id.BTN_CREATE_NEW_ITEM);
		} else {
			ViewGroup layout = (ViewGroup) this.findViewById(R.id.LYT_CUSTOM_EMPTY);
			// contentLayout serves only for layout parameters, because attach is false; the
			// inflated view is then added to the custom container.
			layout.addView(inflater.inflate(customEmptyLayoutRes, contentLayout, false));
			emptyView = layout;
		}

		emptyHolder.emptyView = emptyView;
		emptyHolder.emptyLabel = emptyLabel;
		emptyHolder.createButton = createButton;

		onEmptyViewReady(emptyHolder);
	}

	private void onSearchTextChanged(CharSequence text, int start, int before, int count) {
		// Empty text restores the full list and clears the filter state and the filter label.
		CharSequence currentText = searchText.getText();
		if (currentText.length() == 0) {
			this.itemAdapter.refreshListItems();
			filterText = "";
			this.updateFilterLabel();
			return;
		}

		// The full list is restored unless the new text only extends the previous filter text
		if ((currentText.length() != 0)
				&& (currentText.length() < filterText.length())) {
			this.itemAdapter.refreshListItems();
		} else {
			// Example: filterText "ab" and new text "abc": the prefix "ab" matches, so the rows
			// already filtered are narrowed further. Text "ax" fails this prefix test and text "a"
			// is shorter, so both first refresh to the full list.
			CharSequence testText = currentText.subSequence(0, filterText.length());
			if (!testText.toString().equals(filterText)) {
				this.itemAdapter.refreshListItems();
			}
		}

		// The actual narrowing is handed to the adapter's Filter with the new text.
		Filter filter = this.itemAdapter.getListFilter();
		filter.filter(text);

		// Recorded after filtering so the next change is compared against this text.
		filterText = searchText.getText().toString();
	}

	private void updateFilterLabel() {
		// Does nothing before bindOrderViews has run or while the filter bar is hidden.
		if (this.filterLabel == null) return;
		
		if (filterLayout.getVisibility() == View.GONE) return;

		this.setFilterText(filterText);
		this.updateFilterVisibility();
		this.updateStatusBar();
	}

	/**
	 * Cancelled or failed recognition is ignored; otherwise the first match becomes the search
	 * text, which runs the text watcher and filters the list.
	 */
	private void onSpeechResult(int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}

		ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		searchText.setText(matches.get(0));
	}

	private boolean isItemSelectable(int position) {
		RowRenderer item = itemAdapter.getListItem(position);
		return item.getViewTypeCount() == 0;
	}

	/**
	 * Runs after each fillList: any active filter text is reapplied to the fresh rows, then the
	 * empty view is attached so an empty result shows it.
	 */
	private void onListFilled() {
		if (!StringUtil.isNullOrEmpty(filterText)) {
			Filter filter = this.itemAdapter.getListFilter();
			filter.filter(filterText);
		}

		listView.setEmptyView(emptyView);
		onEmptyFilter();
	}

	/**
	 * Builds a 32 dp copy of the row's visible icon for use in dialogs; falls back to the question
	 * icon when the row view has no RowHolder tag or its icon is hidden.
	 */
	protected Drawable getRowIcon(int position) {
		View evt = listView.getChildAtPosition(position);

		Drawable icon = null;
		if (evt.getTag() instanceof RowHolder) {
			RowHolder row = (RowHolder) evt.getTag();

			ImageView iconview = row.image;
			if (iconview.getVisibility() == View.GONE) icon = null;
			else {
				Bitmap b = ItfBitmap.drawableToBitmap(iconview.getDrawable());
				// A mutable copy is scaled, so scaling in place does not change the bitmap drawn
				// in the row.
				Bitmap temp = b.copy(b.getConfig(), true);
				ItfBitmap ib = new ItfBitmap(temp);
				int dpi = ViewUtils.dpToPixelsInt(this.resources, 32);
				ib.scaleInPlace(dpi, dpi, ItfBitmap.cacheEnabled);
				icon = new BitmapDrawable(this.resources, ib.getBitmap());
			}
		}

		if (icon == null) {
			icon = getOverlayDrawable(Dialogs.IconType.QUESTION.getIconRes());
		}
		
		return icon;
	}

	/**
	 * Both bars start with empty text; their visibility is set later by refreshOrderBar and
	 * updateFilterVisibility.
	 */
	protected void bindOrderViews() {
		orderLayout = ViewUtils.findLinearLayout(this, R.id.LYT_ORDER_HORIZONTAL);
		orderLabel = ViewUtils.findLabel(this, R.id.LBL_ORDER_HORIZONTAL);

		filterLayout = ViewUtils.findLinearLayout(this, R.id.LYT_FILTER_HORIZONTAL);
		filterLabel = ViewUtils.findLabel(this, R.id.LBL_FILTER_HORIZONTAL);

		this.setFilterText("");
		this.setOrderText("");
	}

	@Override
	protected void configureMenu(ActionMenuManager manager) {
		MenuAction menuItem = manager.addActionWithOrder(Translator.translate("New"), R.drawable.vct_add, R.id.ACT_ADD);
		menuItem.setDescription(Translator.translate("Add a new item"));
		menuItem.setPriority(MenuAction.Priority.MEDIUM);
		menuItem.setShortcut(KeyShortcuts.KeyCode.KEY_N);
		menuItem.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent evt) {
				addItem();
			}
		});

		BaseFormActivity.itfApp.createServiceTask(manager, this);
	}

	@Override
	public void onPostInit() {
		super.onPostInit();

		addRowActions(menuActions);

		listView = ViewUtils.findListView(this, R.id.LVW_LIST);
		fastScroll = ViewUtils.findView(this, R.id.SCR_FAST_SCROLL, ItfFastScroll.class);
		if (showFastScroll) {
			ResultHolder<FastScrollEvent> handler = new ResultHolder<FastScrollEvent>() {
				@Override
				public void onResult(FastScrollEvent evt) {
					// Rebinds the visible rows once a fast scroll ends.
					itemAdapter.notifyDataSetChanged();
				}
			};
			fastScroll.setObjOnEndScroll(handler);
		}

		itemAdapter = listView.getItemAdapter();
		itemAdapter.setCacheContent(allowAdd);
		itemAdapter.setListener(this);
		itemAdapter.setLayoutInflater(inflater);

		setupEmptyView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View evt, int position, long id) {
				onRowClick(evt, position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
				return onRowLongClick(v, pos);
			}
		});

		registerComponent("txtActiveFilters", null);
		registerComponent("tblList", listView);

		setupSearchBar();		
		bindOrderViews();
		
		setInitialState();
	}

	/**
	 * By default a long press opens the row's context menu and consumes the event.
	 */
	protected boolean handleRowLongPress(StateSnapshot item) {
		this.showContextMenu(item);
		
		return true;
	}

	/**
	 * Edit and Delete read selectedRow when the action fires, not when the menu was built.
	 */
	protected void addRowActions(ArrayList<MenuAction> actions) {
		MenuAction actionEdit = MenuAction.createWithId(Translator.translate("Edit"), R.drawable.edit, R.id.ACT_EDIT);
		actionEdit.setDescription(Translator.translate("Edit the selected item"));
		actionEdit.setPriority(MenuAction.Priority.MEDIUM);
		actionEdit.setShortcut(KeyShortcuts.KeyCode.KEY_E);
		actionEdit.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent evt) {
				editItem(selectedRow.values);
			}
		});
		actions.add(actionEdit);

		MenuAction actionDelete = MenuAction.createWithId(Translator.translate("Delete"), R.drawable.delete, R.id.ACT_DELETE);
		actionDelete.setDescription(Translator.translate("Delete the selected item"));
		actionDelete.setPriority(MenuAction.Priority.MEDIUM);
		actionDelete.setShortcut(KeyShortcuts.KeyCode.KEY_D);
		actionDelete.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent evt) {
				confirmDelete(selectedRow.values, selectedRow.index);
			}
		});
		actions.add(actionDelete);
	}

	protected void openItem(StateSnapshot frame) {
		this.editItem(frame.values);
	}

	protected void onRowContextRequested(StateSnapshot frame) {
		this.showContextMenu(frame);
	}

	/**
	 * Lists listConfig's options as a single choice; a pick goes to onOrderSelected.
	 */
	protected void showOrderDialog() {
		ElementChooser chooser = new ElementChooser();
		chooser.setCallback(new ElementSelectionListener() {
			@Override
			public void onElementSelected(OptionItem item) {
				onOrderSelected(item);
			}
		});
		chooser.showSingleChoice(Translator.translate("Select Order"), listConfig, this);
	}

	protected void setFilterText(String s) {
		filterLabel.setText(s);
	}

	protected void setFilterVisibility(int visibility) {
		filterLayout.setVisibility(visibility);
	}

	/**
	 * Success callback of initList: reads objListDataDTO from the session outputs, takes the
	 * server's selected order, lets subclasses register order schemes before refreshOrderBar
	 * applies one, updates the bars and starts fillList.
	 */
	protected void loadListData() {
		listData = (TableSpec) (BaseFormActivity.session.getOutputs().get("objListDataDTO"));
		
		listConfig = listData.getOptions();
		selectedOrder = (String) listConfig.selectedValue;
		
		this.setTitle(this.buildTitle());
		onOrderSchemesLoaded(orderSchemes);

		this.refreshOrderBar();
		this.updateFilterVisibility();
		this.updateStatusBar();
		this.reloadList();

		listReady = true;
	}

	@Override
	public void onListChanged() {
		// Keeps the fast scroller's index in step with the adapter's rows.
		this.fastScroll.refresh();
	}

	protected void setOrderText(String s) {
		orderLabel.setText(s);
	}

	protected void setOrderVisibility(int visibility) {
		orderLayout.setVisibility(visibility);
	}

	/**
	 * The title and actions come from the row holder; because show reads them back from ctx,
	 * onContextMenuReady can replace the title or actions before the menu opens.
	 */
	protected void showContextMenu(StateSnapshot frame) {
		RowHolder row = frame.component;
		String title = Translator.translate("Contextual Actions for: ") + row.summary;
		ArrayList<MenuAction> theListActions = row.options;

		ContextMenuState ctx = new ContextMenuState();
		ctx.state = frame;
		ctx.actions = theListActions;
		ctx.title = title;

		onContextMenuReady(ctx);

		ActionMenus.show(this, ctx.title, ctx.actions);
	}

	protected String buildTitle() {
		return this.listData.getName() + Translator.translate(" - List");
	}

	/**
	 * Reads the Description column; createView uses the same column for the headline and this
	 * result as the row summary.
	 */
	protected String getItemDescription(StringKeyMap<Object> values) {
		String summary = values.strGet("Description");
		return summary;
	}

	/**
	 * Opening the panel posts the keyboard request to the text box, so it runs after the panel is
	 * visible; the filter bar is then hidden, since updateFilterVisibility hides it while the
	 * panel is shown.
	 */
	protected void toggleSearch() {
		if (searchLayout.getVisibility() == View.GONE) {
			searchLayout.setVisibility(View.VISIBLE);
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					searchText.showKeyboard();
				}
			};
			searchText.post(r);

			updateFilterVisibility();
			updateStatusBar();
		} else {
			hideSearch();
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public View createView(ViewState frame) {
		View rowView = frame.view;

		RowHolder holder = null;
		if (rowView == null) {
			holder = new RowHolder();
			rowView = holder.createView(this.inflater, frame.container);
			// New rows start with emptyIcon, loaded in setInitialState.
			holder.image.setImageDrawable(this.emptyIcon);
			holder.options = this.menuActions;

			final RowHolder row = holder;
			View.OnClickListener clickHandler = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copies the holder's current form model, so the snapshot matches the row this
					// view shows now, not the one it showed when the listener was made.
					selectedRow.copyFrom(row.formModel);
					onRowContextRequested(selectedRow);
				}
			};

			holder.image.setOnClickListener(clickHandler);
		} else {
			holder = (RowHolder) rowView.getTag();
		}

		StringKeyMap<Object> item = frame.data;
		String k = item.strGet("Description");
		holder.headline.setText(k);

		holder.summary = this.getItemDescription(item);
		holder.fillFormModel(frame);

		return rowView;
	}

	@Override
	public boolean matches(StringKeyMap<Object> item, String query) {
		return true;
	}

	@Override
	public void onFinish() {

	}

	/**
	 * The filter bar is shown only when the search panel is hidden and the label has text.
	 */
	protected void updateFilterVisibility() {
		if (this.filterLabel == null) {
			return;
		}

		if (this.searchLayout.getVisibility() == View.VISIBLE) {
			this.setFilterVisibility(View.GONE);
		} else if (this.filterLabel.isEmpty()) {
			this.setFilterVisibility(View.GONE);
		} else {
			this.setFilterVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the default horizontal status-bar layout is managed here; with any other layout
	 * hasStatusBars is left unchanged. Status bars are needed when the order row or the filter row
	 * is visible.
	 */
	protected void updateStatusBar() {
		if (this.horizontalStatusBarLayoutId != R.layout.lyt_list_horizontal_status_bar) {
			return;
		}

		this.hasStatusBars = false;
		if (this.orderLayout.getVisibility() == View.VISIBLE) {
			this.hasStatusBars = true;
		} else if (this.filterLayout.getVisibility() == View.VISIBLE) {
			this.hasStatusBars = true;
		}

		this.updateStatusBarVisibility();
	}

	protected void startVoiceSearch() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The result comes back through onActivityResult under speechRequestCode.
		startActivityForResult(intent, speechRequestCode);
	}

	/**
	 * Does nothing while the app is busy or when canAddItem refuses. Pending DetailParams already
	 * set by a caller are reused, so their other fields are kept, then marked ADD and handed to
	 * the detail screen through the app's pending data.
	 */
	protected void addItem() {
		if (BaseFormActivity.itfApp.isBusy()) return;

		if (!canAddItem()) return;

		FrmDetail.DetailParams p = null;
		Object rawParams = BaseFormActivity.itfApp.getPendingData();
		if (rawParams instanceof FrmDetail.DetailParams) {
			p = (FrmDetail.DetailParams) rawParams;
		} else {
			p = new FrmDetail.DetailParams();
		}

		p.state = FrmDetail.FormState.ADD;
		p.parentForm = this;
		p.serviceName = this.serviceName;
		BaseFormActivity.itfApp.setPendingData(p);
		this.openActivity(detailFormClass);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, and the superclass method is not called.
		if (requestCode == speechRequestCode) {
			onSpeechResult(resultCode, data);
		}
	}

	protected void clearSearch() {
		searchText.clear();
	}

	protected void resetSearch() {
		this.clearSearch();
		// The adapter's "expanded" sections are the folded ones, so this folds every section.
		itemAdapter.expandAllSections();
	}

	/**
	 * Shows a yes/no dialog with the row's icon and description; the answer goes to
	 * onDeleteConfirmed with the same item and position.
	 */
	protected void confirmDelete(final StringKeyMap<Object> item, final int position) {
		if (!this.canDeleteItem(item)) {
			return;
		}

		AnswerCallback confirmHandler = new AnswerCallback() {
			@Override
			public void onAnswer(Dialogs.Answer answer) {
				onDeleteConfirmed(item, answer, position);
			}
		};

		Drawable icon = getRowIcon(position);
		String label = Translator.translate("Confirm to delete this item?");
		String data = this.getItemDescription(item);
		
		Dialogs.showChoiceDialog(this, confirmHandler, label, Dialogs.ButtonSet.YES_NO, data, icon);
	}

	/**
	 * The placeholder icon is loaded before any row is created; then initList runs, with
	 * loadListData as its success callback.
	 */
	protected void setInitialState() {
		if (this.emptyIconRes != 0) {
			this.emptyIcon = getOverlayDrawable(this.emptyIconRes);
		}

		BaseFormActivity.session.setCallback(new Task() {
			@Override
			public void run() {
				loadListData();
			}
		});
		BaseFormActivity.session.execute(serviceName, "initList", this, Translator.translate("Retrieving function information..."));
	}

	protected void onDeleteConfirmed(final StringKeyMap<Object> item, Dialogs.Answer answer, final int position) {
		// Any answer other than NO goes ahead.
		if (answer == Dialogs.Answer.NO) return;

		this.onBeforeDelete(item);

		StringKeyMap<Object> params = new StringKeyMap<>();
		// The whole row is sent as cltCurrentRow; the adapter row is removed only in the success
		// callback, at the position captured when the dialog opened.
		params.add("cltCurrentRow", item);

		BaseFormActivity.session.setCallback(new Task() {
			@Override
			public void run() {
				onItemDeleted(item, position);
			}
		});
		BaseFormActivity.session.executeWithInputs(serviceName, "delete", this, Translator.translate("Deleting..."), params);
	}

	/**
	 * Removes the row from the adapter first, then calls the onItemRemoved hook.
	 */
	protected void onItemDeleted(StringKeyMap<Object> item, int position) {
		itemAdapter.removeItem(position);
		this.onItemRemoved(item);
	}

	protected void onItemRemoved(StringKeyMap<Object> item) {

	}

	/**
	 * Unlike addItem, a refusal from canEditItem is reported through notifyNotAllowed, while a
	 * busy app returns silently. The item goes to the detail screen as currentRow, in EDIT state.
	 */
	protected void editItem(StringKeyMap<Object> item) {
		if (BaseFormActivity.itfApp.isBusy()) return;
		
		if (!this.canEditItem(item)) {
			BaseFormActivity.itfApp.notifyNotAllowed();
			return;
		}

		Intent intent = new Intent(this, detailFormClass);
		FrmDetail.DetailParams p = null;
		Object rawParams = BaseFormActivity.itfApp.getPendingData();
		if (rawParams instanceof FrmDetail.DetailParams) {
			p = (FrmDetail.DetailParams) rawParams;
		} else {
			p = new FrmDetail.DetailParams();
		}
		p.state = FrmDetail.FormState.EDIT;
		p.parentForm = this;
		p.currentRow = item;
		p.serviceName = this.serviceName;
		BaseFormActivity.itfApp.setPendingData(p);
		this.startActivity(intent);
	}

	protected void onEmptyFilter() {

	}

	protected void refreshSearch() {
		this.clearSearch();
		// Unfolds every section (see resetSearch).
		itemAdapter.collapseAllSections();
	}

	/**
	 * Each reload sends the current order and hands the fresh rows to onListFilled.
	 */
	public void reloadList() {
		BaseFormActivity.session.setCallback(new Task() {
			@Override
			public void run() {
				onListFilled();
			}
		});

		BaseFormActivity.session.addPendingInput("strSelectedPredefinedOrder", selectedOrder);
		BaseFormActivity.session.execute(this.serviceName, "fillList", this, Translator.translate("Reading items..."));
	}

	/**
	 * Default hooks allow every delete, edit and add.
	 */
	protected boolean canDeleteItem(StringKeyMap<Object> item) {
		return true;
	}

	protected boolean canEditItem(StringKeyMap<Object> item) {
		return true;
	}

	protected boolean canAddItem() {
		return true;
	}

	protected void onBeforeDelete(StringKeyMap<Object> item) {
	}

	/**
	 * The filter stays active after the panel is hidden; its text is copied to the filter bar,
	 * which is shown only when that text is not empty.
	 */
	protected void hideSearch() {
		searchLayout.setVisibility(View.GONE);

		hideKeyboard();

		this.setFilterText(filterText);

		updateFilterVisibility();
		updateStatusBar();
	}

	protected void onContextMenuReady(ContextMenuState state) {
	}

	protected void onEmptyViewReady(EmptyViewHolder state) {
	}

	protected void onOrderSchemesLoaded(StringKeyMap<RowBinder> schemes) {
	}

	/**
	 * Views passed to onEmptyViewReady; the label and button are null when a custom empty layout
	 * is used.
	 */
	public static class EmptyViewHolder {
		public ViewGroup emptyView;
		public ItfLabel emptyLabel = null;
		public ItfButton createButton = null;

		protected EmptyViewHolder() {
		}
	}

	/**
	 * Mutable bundle a subclass may change in onContextMenuReady before the menu opens.
	 */
	public static class ContextMenuState {
		public StateSnapshot state;
		public ArrayList<MenuAction> actions;
		public String title;
	}

	public static class ListFormDefaults extends FormParams {

	}
}
