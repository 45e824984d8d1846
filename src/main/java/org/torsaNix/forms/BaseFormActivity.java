package org.torsaNix.forms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.collection.StringKeyMap;
import app.collection.TypedMap;

import com.solbeVex.psl.R;

import java.util.ArrayList;

import org.torsaNix.AppPreferences;
import org.torsaNix.CrashHandler;
import org.torsaNix.ItfApplicationBase;
import org.torsaNix.KeyShortcuts;
import org.torsaNix.ViewUtils;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.ActionListener;
import org.torsaNix.actionmenu.ActionMenuManager;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.background.BusinessLogicDispatcher;
import org.torsaNix.guiComponents.DataBindable;
import org.torsaNix.guiComponents.DataTransferable;
import org.torsaNix.guiComponents.HiddenField;
import org.torsaNix.guiComponents.ItfActionButton;
import org.torsaNix.guiComponents.ItfCheckBox;
import org.torsaNix.guiComponents.ItfDropdown;
import org.torsaNix.guiComponents.ItfLabel;
import org.torsaNix.guiComponents.ItfLinearLayoutGradient;
import org.torsaNix.guiComponents.ItfTextBox;
import org.torsaNix.guiComponents.ModalDialog;
import org.torsaNix.task.TaskRunner;

/**
 * Base for every form: builds the frm_base frame, inflates the subclass layouts into it, wires
 * menu and key shortcuts, and tracks the app's current activity. Subclasses set contentLayoutId
 * (and optional layout ids, hasStatusBars, isRootForm) before onCreate runs.
 */
public abstract class BaseFormActivity extends AppCompatActivity {
	public static class KeyEventInfo {

		public KeyEvent event;
		public int keyCode;
		public boolean consumed;
	}

	public static class FormData {
	}

	/**
	 * Adds the application's common actions to a form's menu.
	 */
	public static class ToolbarBuilder {
		public static void addCommonActions(ActionMenuManager menu, BaseFormActivity form) {
			itfApp.createServiceTask(menu, form);
		}
	}

	protected static BusinessLogicDispatcher session;
	protected static ItfApplicationBase itfApp;
	protected static AppPreferences helper;

	@Deprecated
	protected StringKeyMap<Object> objectList;
	protected ViewGroup contentLayout;

	protected boolean isLoading = false;
	protected int contentLayoutId;
	protected boolean isRootForm = false;
	protected ItfLabel titleLabel;
	protected ImageButton activityIconButton;
	protected ViewGroup horizontalStatusBar;
	protected ViewGroup verticalStatusBar;
	private boolean wasResumed = false;
	private boolean destroyed = false;
	private boolean inputLocked = false;
	private boolean exitOnDestroy = false;
	@SuppressLint("StaticFieldLeak")
	protected static TaskRunner executor;

	protected final StringKeyMap<DataBindable> components = new StringKeyMap<>();
	protected final StringKeyMap<DataTransferable> editableComponents = new StringKeyMap<>();
	protected View contentView;

	protected ActionMenuManager menu = new ActionMenuManager(this);

	protected int horizontalStatusBarLayoutId = 0;
	protected int verticalStatusBarLayoutId = 0;
	protected int titleRowLayoutId = 0;
	protected ViewGroup titleRowLayout;

	protected boolean hasStatusBars = false;
	protected LayoutInflater inflater;
	protected Resources resources;

	private FormData formData = null;

	private final TypedMap<Integer, MenuAction> keyBindings = new TypedMap<Integer, MenuAction>();

	private final KeyEventInfo keyEventHolder = new KeyEventInfo();


	/**
	 * Each new form restarts MenuAction ids, so ids are only unique within one form's menu.
	 */
	public BaseFormActivity() {
		MenuAction.resetIdCounter();
	}

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		return display.getWidth();
	}

	/**
	 * Registers the global layout listener.  This will get called by android whenever the
	 * layout of the form changes
	 */
	private void registerLayoutListener() {
		ViewTreeObserver observer = contentView.getViewTreeObserver();
		ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				BaseFormActivity.this.onLayoutChanged();
			}
		};
		observer.addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * Used by the form to set the gradients
	 * backgrounds on the toolbars.
	 */
	private void applyToolbarGradients() {
		View view = findViewById(R.id.TLB_HORIZONTAL);
		if (view != null && view instanceof ItfLinearLayoutGradient) {
			ItfLinearLayoutGradient horizontal = (ItfLinearLayoutGradient) view;
			menu.setBottomBar(horizontal);
		}

		view = findViewById(R.id.TLB_VERTICAL);
		if (view != null && view instanceof ItfLinearLayoutGradient) {
			ItfLinearLayoutGradient vertical = (ItfLinearLayoutGradient) view;
			menu.setTopBar(vertical);
		}
	}

	/**
	 * Loads the icon into the icon button and overlays the
	 * <- if there is a parent
	 */
	private void setupActivityIcon() {
		activityIconButton = (ImageButton) findViewById(R.id.BTN_ACTIVITY_ICON);
		if (activityIconButton == null) {
			return;
		}
		Drawable icon = getIconDrawable();

		if (isRootForm) {
			// the root form has nothing to go up to
			activityIconButton.setClickable(false);
		}
		else {
			// add the overlay indicating that going up is enabled
			icon = addUpOverlay(icon);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					closeForm();
				}
			};
			activityIconButton.setOnClickListener(listener);
		}
		activityIconButton.setImageDrawable(icon);
	}

	/**
	 * Used to find toolbars that are being injected into the layout
	 * for the descendants of this class
	 */
	private void findStatusBars() {
		horizontalStatusBar = (ViewGroup) findViewById(R.id.LYT_HORIZONTAL_STATUS_BAR);
		verticalStatusBar = (ViewGroup) findViewById(R.id.LYT_VERTICAL_STATUS_BAR);
		updateStatusBarVisibility();

	}

	public static void setItfApp(ItfApplicationBase itfApp) {
		BaseFormActivity.itfApp = itfApp;
	}

	public static void setExecutor(TaskRunner executor) {
		BaseFormActivity.executor = executor;
	}

	public static void setHelper(AppPreferences helper) {
		BaseFormActivity.helper = helper;
	}

	public static void setSession(BusinessLogicDispatcher session) {
		BaseFormActivity.session = session;
	}

	private void setViewVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Any settings related to the Window
	 */
	private void applyWindowSettings() {
		Window window = getWindow();

		// The screen is kept on when offline mode is enabled, and the keyguard is dismissed when
		// debug logging is on.
		if (itfApp.isOfflineEnabled()) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (itfApp.isDebugLogging()) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

		int screenOrientation = itfApp.getOrientation();
		// An unspecified orientation leaves the system default in place.
		if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(screenOrientation);
		}
	}

	/**
	 * Shows a toast message.
	 *
	 * @param message - the message to display
	 * @param context - the context that the toast is sent to
	 */
	public static void showToast(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Inflates the various frame layouts
	 */
	private void inflateLayouts() {
		contentLayout = (ViewGroup) findViewById(R.id.LYT_FORM_CONTENT);
		// Inflated with attachToRoot false and then added, so the layout params come from the
		// frame but the child is added once.
		View contentRoot = inflater.inflate(contentLayoutId, contentLayout, false);
		contentLayout.addView(contentRoot);

		// A layout id of 0 means the subclass supplies no such layout and the frame is left empty.
		if (horizontalStatusBarLayoutId != 0) {
			ViewGroup topFrame = (ViewGroup) findViewById(R.id.LYT_HORIZONTAL_STATUS_BAR_CONTENT);
			contentRoot = inflater.inflate(horizontalStatusBarLayoutId, topFrame, false);
			topFrame.addView(contentRoot);
		}

		if (verticalStatusBarLayoutId != 0) {
			ViewGroup leftFrame = (ViewGroup) findViewById(R.id.LYT_VERTICAL_STATUS_BAR_CONTENT);
			contentRoot = inflater.inflate(verticalStatusBarLayoutId, leftFrame, false);
			leftFrame.addView(contentRoot);
		}

		if (titleRowLayoutId != 0) {
			titleRowLayout = (ViewGroup) findViewById(R.id.LYT_LEFT_TITLE_ROW);
			contentRoot = inflater.inflate(titleRowLayoutId, titleRowLayout, false);
			titleRowLayout.addView(contentRoot);

		}

	}

	/**
	 * Initializes the menu for the form and the gradients
	 */
	private void initMenu() {
		// initialize any necessary menu items
		applyToolbarGradients();
		configureMenu(menu);
		// registers key shortcuts for the menu's actions
		KeyShortcuts.registerAllShortcuts(keyBindings, menu.getActions());

		menu.showBar();
	}

	/**
	 * Order matters: window flags and pending params come first, frm_base must be set before
	 * inflateLayouts looks up its frames, and the layout listener needs contentView, which exists
	 * only after setContentView.
	 */
	public void setUpForm() {
		// prepare the form to be setup
		onPreInit();

		// setup the window so that it can be used
		applyWindowSettings();

		// get any form data from the app
		objectList = itfApp.takePendingParams();
		// Any pending object that is not a FormData fails this cast.
		formData = (FormData) itfApp.takePendingData();

		// grab the inflater
		inflater = LayoutInflater.from(this);
		resources = getResources();

		// this is always the same IE: frm_base
		setContentView(R.layout.frm_base);

		// generate the view
		inflateLayouts();
		titleLabel = (ItfLabel) findViewById(R.id.LBL_ACTIVITY_TITLE);

		// setup the icon
		setupActivityIcon();
		// set the toolbar
		findStatusBars();
		// set the menu
		initMenu();

		// find the content view
		ViewGroup contentParent = (ViewGroup) findViewById(android.R.id.content);
		contentView = contentParent.getChildAt(0);

		// register the layout for changes
		registerLayoutListener();

		// allow for injection events
		onPostInit();
	}

	protected ItfLabel createLabel(String componentName, int componentId) {
		ItfLabel label = ViewUtils.findLabel(this, componentId);
		components.add(componentName, label);
		return label;
	}

	public void openActivity(Class<? extends Activity> activity) {
		Intent intent = new Intent(this, activity);
		startActivity(intent);
	}

	/**
	 * Unchecked cast: a wrong T fails at the caller's assignment, not here; getFormDataAs returns
	 * null instead.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getFormData() {
		return (T) formData;
	}

	@SuppressWarnings("unchecked")
	protected <T> T getFormDataAs(Class<T> type) {
		if (type.isInstance(formData)) {
			return (T) formData;
		}
		return null;
	}

	protected void closeForm() {
		finish();
	}

	protected Drawable getIconDrawable() {
		return itfApp.getBackground();
	}

	protected void setActionList(ArrayList<MenuAction> arrAction) {
		KeyShortcuts.registerShortcuts(keyBindings, arrAction);
	}

	protected void addGenericControl(String componentName, int componentId) {
		View customControl = ViewUtils.findView(this, componentId, View.class);
		registerControl(componentName, customControl);
	}

	protected void registerControl(String componentName, View customControl) {
		// Only DataBindable views may be registered; DataTransferable ones are also tracked as
		// editable.
		if (!(customControl instanceof DataBindable)) {
			String errorMessage = "The generic control is not an ITF control.\nControl Name: " + componentName;
			errorMessage += "\nControl: " + customControl.toString();
			throw new RuntimeException(errorMessage);
		}

		DataBindable component = (DataBindable) customControl;
		components.add(componentName, component);
		if (customControl instanceof DataTransferable) {
			DataTransferable editableComponent = (DataTransferable) customControl;
			editableComponents.add(componentName, editableComponent);
		}
	}

	protected void addActionButton(int buttonId, final MenuAction actionButton) {
		final ItfActionButton component = ViewUtils.findActionButton(this, buttonId);
		component.setObjAction(actionButton);
		component.setObjPopupTip(ActionMenuManager.createPopup(this));
	}

	protected void addInfoButton(int componentId, String componentName, String componentDescription) {
		addPopupButton(componentId, componentName, componentDescription, R.drawable.question);
	}

	protected void addPopupButton(int componentId, String componentName, String componentDescription, int defaultDrawable) {
		final ItfActionButton component = ViewUtils.findActionButton(this, componentId);
		MenuAction action = new MenuAction();
		action.setTitle(componentName);
		action.setIconId(defaultDrawable);
		action.setDescription(componentDescription);
		action.setPriority(MenuAction.Priority.MEDIUM);
		action.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent event) {
				component.showPopupTip();
			}
		});
		component.setObjAction(action);
		component.setObjPopupTip(ActionMenuManager.createPopup(this));
	}

	protected void showMessage(String componentDescription) {
		showToast(componentDescription, this);
	}

	protected ItfTextBox createTextBox(String componentName, int componentId) {
		ItfTextBox textBox = ViewUtils.findTextBox(this, componentId);
		components.add(componentName, textBox);
		editableComponents.add(componentName, textBox);
		return textBox;
	}

	protected void registerComponent(String componentName, DataBindable component) {
		components.add(componentName, component);
	}

	protected void updateStatusBarVisibility() {
		if (!hasStatusBars) {
			setViewVisibility(horizontalStatusBar, View.GONE);
			setViewVisibility(verticalStatusBar, View.GONE);
		}
		else {
			// In landscape the vertical bar is preferred when the layout has one; otherwise, and
			// in portrait, the horizontal bar shows.
			if (itfApp.getConfigOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				if (verticalStatusBar == null) {
					setViewVisibility(horizontalStatusBar, View.VISIBLE);
				}
				else {
					setViewVisibility(verticalStatusBar, View.VISIBLE);
					setViewVisibility(horizontalStatusBar, View.GONE);
				}
			}
			else {
				setViewVisibility(verticalStatusBar, View.GONE);
				setViewVisibility(horizontalStatusBar, View.VISIBLE);
			}
		}
	}

	public boolean handleKeyBinding(int keyCode, KeyEvent event) {
		return KeyShortcuts.handleKeyShortcut(keyBindings, keyCode, event);
	}

	protected ItfCheckBox createCheckBox(String componentName, int componentId) {
		ItfCheckBox checkbox = ViewUtils.findCheckBox(this, componentId);
		components.add(componentName, checkbox);
		editableComponents.add(componentName, checkbox);
		return checkbox;
	}

	protected ItfDropdown createDropdown(String componentName, int componentId) {
		ItfDropdown dropdown = ViewUtils.findDropdown(this, componentId);
		components.add(componentName, dropdown);
		editableComponents.add(componentName, dropdown);
		return dropdown;
	}

	/**
	 * Dialogs and bars are recomputed on rotation because the activity is kept rather than
	 * recreated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);

		// dismisses the current dialog, which was sized for the old configuration
		ModalDialog.dismissCurrent();

		updateStatusBarVisibility();
		menu.showBar();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		CrashHandler crashHandler = itfApp.getCrashHandler();
		crashHandler.reportRecursiveStartup(this);

		// Recovery mode is consumed once here; the form then skips setup entirely and marks itself
		// to kill the process when it is destroyed.
		if (crashHandler.isRecoveryMode()) {
			// we're recovering from the crash
			crashHandler.setRecoveryMode(false);
			exitOnDestroy = true;
		}
		else if (!itfApp.isActive()) {
			// Only a root form may start an inactive app; any other form reaching this point is
			// closed without setup.
			if (isRootForm) {
				// start everything up.
				itfApp.setActive(true);
				itfApp.setCurrentActivity(this);

				// On first start the app drives setup itself via startWithForm; setUpForm is
				// called directly only when the app is already initialized.
				if (!itfApp.isInitialized()) {
					itfApp.startWithForm(this);
				}
				else {
					// just getting started
					// we need to initialize the theme, because it is now ready
					itfApp.initTheme();
					setUpForm();
				}
			}
			else {
				// just to be safe
				finish();
			}
		}
		else {
			// something resumed us
			itfApp.setCurrentActivity(this);
			setUpForm();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		destroyed = true;

		// Teardown runs only on a real finish, not on a configuration-driven destroy; a requested
		// restart skips both the process exit and onExit.
		if (isFinishing()) {
			if (itfApp.isRestartRequested()) {
				// we're not actually closing, we're just restarting itf
			}
			else {
				// System.exit ends the process here, so onExit is never reached for a form created
				// in recovery mode.
				if (exitOnDestroy) {
					System.exit(0);
				}

				onExit();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While input is locked every key is swallowed, including back.
		if (inputLocked) {
			return true;
		}

		// Menu and shortcut keys act only on the first press, not on auto-repeat, and shortcuts
		// only fire with no modifier held.
		if (event.getRepeatCount() == 0) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				menu.showOverflow();
				return true;
			}

			if (event.getMetaState() == 0 && KeyShortcuts.handleKeyShortcut(keyBindings, keyCode, event)) {
				return true;
			}
		}

		// before we allow this to bubble up, we give the descending classes a chance
		keyEventHolder.keyCode = keyCode;
		keyEventHolder.event = event;
		keyEventHolder.consumed = false;
		onKeyEvent(keyEventHolder);

		if (keyEventHolder.consumed) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		itfApp.setInForeground(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		itfApp.setInForeground(true);
		// A pending restart finishes every form as it comes back to the front, root form included.
		if(itfApp.isRestartRequested()){
			itfApp.setCurrentActivity(this);
			finishForm();
		}
		else if (wasResumed) {
			unlockInput();
			itfApp.setCurrentActivity(this);
			onReturn();
		}
		else {
			wasResumed = true;
		}
	}

	public void lockInput() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		inputLocked = true;
	}

	public void unlockInput() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		inputLocked = false;
	}

	/**
	 * Closing the root form also tells the app it has closed; closeForm only finishes this
	 * activity.
	 */
	public void finishForm() {
		finish();
		if (isRootForm) {
			itfApp.onAppClosed();
		}
	}

	public boolean hasBeenDestroyed() {
		return destroyed;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);

		if (titleLabel != null) {
			titleLabel.setText(title);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// when starting an activity, we want to lock our input so the user can't confuse us.
		// when we return, we will undo this
		lockInput();
		super.startActivity(intent);
	}

	public ImageButton getActivityIconButton() {
		return activityIconButton;
	}

	public StringKeyMap<DataBindable> getComponents() {
		return components;
	}

	public ActionMenuManager getMenu() {
		return menu;
	}

	/**
	 * Registers a panel with the specified name.
	 * <p/>
	 * @param componentName
	 * @return - a HiddenField, which will not display anything (but will hold the panel's visibility state)
	 */
	protected HiddenField createPanel(String componentName) {
		// A panel has no view; its HiddenField only carries the visibility state under the given
		// name.
		HiddenField panel = new HiddenField();
		components.add(componentName, panel);
		return panel;
	}

	public void hideKeyboard() {
		View currentFocus = getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
	}

	/**
	 * The up overlay is layer 0 and the icon sits above it, inset from the left by the arrow
	 * width. Example: 32dp target, icon 24px at density 1 gives offset (32-24)/2 = 4 on each side
	 * and a left inset of 18 + 4 = 22px.
	 */
	public Drawable addUpOverlay(Drawable drawable) {
		Drawable[] layers = new Drawable[2];
		layers[0] = getOverlayDrawable(R.drawable.up_overlay);
		layers[1] = drawable;

		int arrowSize = ViewUtils.dpToPixelsInt(resources, 18);

		int iconSize = ViewUtils.dpToPixelsInt(resources, 32);
		int iconOffsetHoriz = 0;
		int iconOffsetVert = 0;

		// check for width
		int iconWidth = drawable.getIntrinsicWidth();
		if (iconSize > iconWidth) {
			// our icon is smaller than the size it needs to be, translate it
			// x axis
			iconOffsetHoriz = (iconSize - iconWidth) / 2;
			// The centering offset is added to the left inset as well, so the icon keeps a gap
			// from the arrow.
			arrowSize += iconOffsetHoriz;
		}

		// check for height
		int iconHeight = drawable.getIntrinsicHeight();
		// Icons larger than 32dp get no offset and are not scaled down here.
		if (iconSize > iconHeight) {
			// our icon is smaller than the size it needs to be, translate it
			// y axis
			iconOffsetVert = (iconSize - iconHeight) / 2;
		}

		LayerDrawable layeredDrawable = new LayerDrawable(layers);
		layeredDrawable.setLayerInset(1, arrowSize, iconOffsetVert, iconOffsetHoriz, iconOffsetVert);
		return layeredDrawable;
	}

	protected Drawable getOverlayDrawable(int drawableId) {
		return ViewUtils.getDrawable(resources, drawableId);
	}

	/* Subclass Hook Definitions */

	/**
	 * This is called right before the form is actually rendered.
	 * Use this to perform various initialization tasks that needs
	 * to be loaded before the form has finished it's setup.
	 */
	public void onPreInit() {
	}

	/**
	 * This is called after the form has completed it's set
	 * up and menu initialization etc..
	 *
	 * This might be a good place to show an error or something
	 */
	public void onPostInit() {
	}

	protected void onExit() {
		// free any resources that need to be freed
	}

	protected void configureMenu(ActionMenuManager menu) {
	}

	public void onKeyEvent(KeyEventInfo info) {
	}

	protected void onReturn() {

	}

	protected void onLayoutChanged() {
		/* no-op !  override if interested in this */
	}

}
