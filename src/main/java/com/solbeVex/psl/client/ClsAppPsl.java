package com.solbeVex.psl.client;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.BaseListForm;
import com.solbeVex.psl.client.forms.ListFormCallbacks;
import com.solbeVex.psl.client.forms.PslBaseForm;
import com.solbeVex.psl.client.image.ImageManager;
import com.solbeVex.psl.client.image.ImageTransfer;
import com.solbeVex.psl.client.image.PicassoImageLoader;
import com.solbeVex.psl.client.timer.ClientCheckTask;
import com.solbeVex.psl.client.timer.ReadyCheckTask;
import com.solbeVex.psl.client.ui.ImageListAdapter;

import app.android.AppHolder;
import app.callback.Task;
import app.collection.StringKeyMap;
import app.collection.TypedMap;
import app.common.assets.ResourceSource;
import app.common.localization.LocalizationManager;
import app.core.i18n.Translator;
import app.crypto.KeyedTeaCipher;
import app.remote.RemoteCall;
import app.report.Report;
import app.report.Settings;
import shared.data.model.identity.ItemIdentity;
import shared.data.model.identity.PredefinedStores;
import web.form.OptionItem;
import web.form.OptionList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;

import org.torsaNix.ItfApplicationBase;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.ActionListener;
import org.torsaNix.actionmenu.ActionMenuManager;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.background.AsyncDispatcher;
import org.torsaNix.background.BusinessLogicDispatcher;
import org.torsaNix.dialog.ElementChooser;
import org.torsaNix.dialog.ElementSelectionListener;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.task.ResultCallback;
import org.torsaNix.task.TaskRunner;

/**
 * The application: creates the business logic dispatchers, the settings, the localization, the
 * image loader and the timers, hands them to the forms, and keeps the session state (active
 * store, account, shopping group, working mode).
 */
public class ClsAppPsl extends ItfApplicationBase {

	/**
	 * This is the short receptor name passed to every dispatch; configureDispatcher gives each
	 * dispatcher the package prefix and the full class name.
	 */
	private static final String RECEPTOR = "ClsConcreteTaskReceptor";

	/**
	 * The public predefined store: device "[LOCAL]", id 0, owned by "[PUBLIC]".
	 */
	private static final ItemIdentity PUBLIC_PREDEFINED_STORE = new ItemIdentity("[PUBLIC]", "[LOCAL]", 0);

	/**
	 * Values of settings.properties; a JVM system property of the same name overrides each.
	 */
	private Properties appSettings;

	private Preferences values;
	private AsyncDispatcher listRefreshDispatcher;
	private AsyncDispatcher backgroundDispatcher;
	private AsyncDispatcher logDispatcher;
	private RemoteCall httpDispatcher;

	private ItemIdentity activeStore;
	private String activeStoreDescription = "";
	private String privatePredefinedStoreDesc = "";
	private String publicPredefinedStoreDesc = "";
	private Drawable publicDataImage;
	private Drawable privateDataImage;

	/**
	 * This stays null until the first isEasyMode reads the saved mode. setWorkingMode replaces the
	 * cached value without saving it.
	 */
	private String workingMode = null;
	private boolean advancedModeDefaulted = false;
	private boolean easyModeAdded = false;
	private boolean cloudSyncAdded = false;
	private boolean imagesAdded = false;
	private boolean newInstall = false;
	private boolean passwordConfirmed = false;
	private boolean synchronizing = false;
	private boolean persistingLog = false;
	private String licenseKey = "";

	/**
	 * Null means no synchronization timer is scheduled; scheduleRefreshIfAccount and
	 * cancelRefreshTimer keep to this.
	 */
	private Timer refreshTimer = null;
	private Timer logTimer = null;

	/**
	 * The application instance Android created.
	 */
	public static ClsAppPsl getInstance() {
		return (ClsAppPsl) ItfApplicationBase.getInstance();
	}

	// ===========
	// START
	// -----------

	@Override
	public void onPreInit() {
		// This is set first because code such as ClsDatabaseManager.copyToExternalStorage takes
		// the application from AppHolder.
		AppHolder.setApplication(this);
		assetLoader = new ResourceSource() {
			@Override
			public InputStream openStream(String name) {
				try {
					// openStream declares no IOException here, so a missing asset becomes an
					// unchecked exception that names it.
					return getAssets().open(name);
				} catch (IOException e) {
					throw new RuntimeException("The asset cannot be opened: " + name, e);
				}
			}
		};
		appSettings = Settings.loadProperties("settings.properties");

		KeyedTeaCipher cipher = new KeyedTeaCipher();
		cipher.setKey("ENCRYPTION_KEY_PLACEHOLDER");
		codec = cipher;
		// The encoded key material is not part of this tree; the fields hold it in its encoded
		// form only, here empty (an empty vector decodes to an empty text).
		publicKey = new byte[0];
		privateKey = new byte[0];
		nonce = new byte[0];
		sharedKey = new byte[0];
		signature = new byte[0];
		// The subfolder is empty when the setting is absent.
		applicationPath = Settings.getSetting(appSettings, "ApplicationServerSubfolder", "");
	}

	/**
	 * Runs after the settings are loaded and before the language is applied.
	 */
	@Override
	protected void onCoreInit() {
		// The translator reads its files through assetLoader, which onPreInit must have set.
		translator = new LocalizationManager(assetLoader);

		preferences = new BusinessLogicDispatcher(BusinessLogicDispatcher.DispatchType.DIRECT, true);
		configureDispatcher(preferences);
		// Each async dispatcher is built on the direct one, so that must exist first.
		listRefreshDispatcher = new AsyncDispatcher(false, preferences);
		configureDispatcher(listRefreshDispatcher);
		backgroundDispatcher = new AsyncDispatcher(false, preferences);
		configureDispatcher(backgroundDispatcher);
		logDispatcher = new AsyncDispatcher(false, preferences);
		configureDispatcher(logDispatcher);
		// Their callbacks also run after a failure, so a failed synchronization or log save does not
		// leave its "running" flag set.
		backgroundDispatcher.setCleanupOnFinish(true);
		logDispatcher.setCleanupOnFinish(true);

		values = new Preferences();
		initDeviceId();
		// A configured ApplicationServerUrl replaces the saved one. The start data can replace it
		// again unless it answers "[DEFAULT]".
		setServerBaseUrl(Settings.getSetting(appSettings, "ApplicationServerUrl", values.getApplicationServerUrl()));
		preferences.putInput("strApplicationServerSubfolder", applicationPath);
		preferences.putInput("strAccountId", values.getAccountId());
		// The user whose preferences the business logic reads is the account.
		preferences.putInput("strUser", values.getAccountId());
		preferences.putInput("strAccountPassword", values.getAccountPassword());
		preferences.putInput("strGroupId", values.getGroupId());
		preferences.putInput("strDeviceName", values.getDeviceName());
		// The saved store is used until the start data says whether it still exists.
		activeStore = values.getActiveStore();
		putStoreInputs(activeStore);

		httpDispatcher = new RemoteCall();
		// serverFullUrl has been set by setServerBaseUrl above, so these two steps must stay in
		// this order.
		httpDispatcher.setBaseUrl(serverFullUrl);
		httpDispatcher.setEncryptKey("ENCRYPTION_KEY_PLACEHOLDER");
	}

	/**
	 * Hands the shared parts to the forms, then reads the start data; the root form is set up when
	 * it arrives.
	 */
	@Override
	protected void onPostInit() {
		// serverConnection holds the image loader; every image consumer below gets this same
		// loader.
		serverConnection = new PicassoImageLoader(this);
		// The forms show the application's icon in their title row.
		background = getApplicationInfo().loadIcon(getPackageManager());
		publicDataImage = getResources().getDrawable(R.drawable.vct_public_s2, null);
		privateDataImage = getResources().getDrawable(R.drawable.vct_private_s2, null);

		PslBaseForm.setPslApp(this);
		PslBaseForm.setSettings(values);
		PslBaseForm.setImageLoader(serverConnection);
		ImageManager.Companion.setImageLoader(serverConnection);
		ImageListAdapter.setImageLoader(serverConnection);
		org.torsaNix.guiComponents.binding.RowBinder.setImageLoader(serverConnection);
		BaseListForm.Companion.bindApplication(this);
		InitialDataPackImporter.setApp(this);
		InitialDataPackImporter.setFormController(preferences);

		// The activity that is current at this point is taken as the root form. It is set up only
		// in the callback, after the start data arrives.
		final BaseFormActivity rootForm = (BaseFormActivity) currentActivity;
		preferences.setCallback(new Task() {
			@Override
			public void run() {
				onApplicationInitialized(rootForm);
			}
		});
		preferences.execute(RECEPTOR, "onInitApplication", rootForm, Translator.translate("Initializing..."));
	}

	private void onApplicationInitialized(BaseFormActivity rootForm) {
		privatePredefinedStoreDesc = preferences.getString("strPrivatePredefinedStoreDescription");
		publicPredefinedStoreDesc = preferences.getString("strPublicPredefinedStoreDescription");
		if (preferences.getBoolean("blnActiveStoreFound")) {
			activeStoreDescription = preferences.getString("strActiveStoreDescription");
		} else {
			// The saved store is gone: the private predefined store takes its place.
			setStore(PredefinedStores.objPrivatePredefinedStore, privatePredefinedStoreDesc, null);
		}
		imagesAdded = preferences.getBoolean("blnAddedImages");
		cloudSyncAdded = preferences.getBoolean("blnAddedCloudSync");
		licenseKey = preferences.getString("strAPLK");
		String serverUrl = preferences.getString("strServerBaseUrl");
		// Any value other than "[DEFAULT]" replaces the server URL, and the HTTP dispatcher's base
		// URL is set again to follow it.
		if (!"[DEFAULT]".equals(serverUrl)) {
			setServerBaseUrl(serverUrl);
			httpDispatcher.setBaseUrl(serverFullUrl);
		}
		// For a user who already went through the welcome wizard the working mode is read before the
		// startup is done: with none saved it stays advanced, and easy mode is offered.
		if (values.isWelcomeShowed()) {
			isEasyMode();
			easyModeAdded = advancedModeDefaulted;
		}
		// Startup is marked done before the timers start, since isReadyToSync depends on it.
		setStartupDone(true);

		scheduleRefreshIfAccount();
		logTimer = new Timer();
		// The log check first runs after one minute, then every minute.
		logTimer.schedule(new ClientCheckTask(this), 60000, 60000);

		// The root form is set up last, once the session state above is in place.
		rootForm.setUpForm();
	}

	private void configureDispatcher(BusinessLogicDispatcher dispatcher) {
		dispatcher.setClassLoader(getClassLoader());
		dispatcher.setBusinessClassName("com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor");
		dispatcher.setPrefix("com.solbeVex.psl.businessLogic.");
	}

	/**
	 * The common actions of every form's menu; returns the menu's actions.
	 */
	@Override
	public TypedMap<Integer, MenuAction> createServiceTask(ActionMenuManager parent, final BaseFormActivity form) {
		MenuAction action = parent.addAction(Translator.translate("About"), R.drawable.about);
		action.setDescription(Translator.translate("Show information about the application"));
		action.setPriority(MenuAction.Priority.LOW);
		action.setActionListener(new ActionListener() {
			@Override
			public void onAction(ActionEvent e) {
				openForm(form, "com.solbeVex.psl.client.forms.FrmAbout");
			}
		});
		return parent.getActions();
	}

	/**
	 * Opens a form by its class name, so the application does not depend on the screens.
	 */
	private void openForm(BaseFormActivity form, String className) {
		if (checkAndMarkShown()) {
			return;
		}
		// The class name is not checked at compile time; it must name an activity declared in the
		// manifest.
		form.startActivity(new Intent().setClassName(form, className));
	}

	// ===========
	// SETTINGS AND RESOURCES
	// -----------

	public Preferences getValues() {
		return values;
	}

	public AsyncDispatcher getListRefreshDispatcher() {
		return listRefreshDispatcher;
	}

	public RemoteCall getHttpDispatcher() {
		return httpDispatcher;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public boolean isNewInstall() {
		return newInstall;
	}

	public void setNewInstall(boolean newInstall) {
		this.newInstall = newInstall;
	}

	public void setLanguage(String code) {
		settings.setCurrentLanguage(code);
	}

	/**
	 * The flag shown for each language the application ships (i18n/languages.properties).
	 */
	public TypedMap<String, Integer> getFlagIds() {
		TypedMap<String, Integer> ids = new TypedMap<String, Integer>();
		ids.add("en", R.drawable.flag_en);
		ids.add("es", R.drawable.flag_es);
		return ids;
	}

	public String encryptText(String text) {
		return codec.encryptToString(text);
	}

	public String encodeUrl(String text) {
		try {
			// UTF-8 is always supported, so the catch only satisfies the checked exception.
			// URLEncoder turns spaces into "+".
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A content URI other applications can read, served by the application's file provider.
	 */
	public Uri getFileUri(File file, BaseFormActivity form) {
		// The authority, the package name plus ".provider", must match the provider declared in
		// the manifest.
		return FileProvider.getUriForFile(form, getPackageName() + ".provider", file);
	}

	// ===========
	// WORKING MODE
	// -----------

	public boolean isEasyMode() {
		if (workingMode == null) {
			workingMode = values.getWorkingMode();
		}
		// Any mode other than "EASY" counts as advanced.
		return workingMode.equals("EASY");
	}

	public void setWorkingMode(String mode) {
		workingMode = mode;
	}

	public void setWorkingModeAndSave(String mode) {
		// The mode is saved first, then cached for this run.
		values.setWorkingMode(mode);
		setWorkingMode(mode);
	}

	public void setAdvancedModeDefaulted(boolean advancedModeDefaulted) {
		this.advancedModeDefaulted = advancedModeDefaulted;
	}

	public boolean isEasyModeAdded() {
		return easyModeAdded;
	}

	public void setEasyModeAdded(boolean easyModeAdded) {
		this.easyModeAdded = easyModeAdded;
	}

	public boolean isCloudSyncAdded() {
		return cloudSyncAdded;
	}

	public boolean isImagesAdded() {
		return imagesAdded;
	}

	// ===========
	// ACTIVE STORE
	// -----------

	public ItemIdentity getActiveStore() {
		return activeStore;
	}

	public String getActiveStoreDescription() {
		return activeStoreDescription;
	}

	public void setActiveStoreDescription(String description) {
		activeStoreDescription = description;
	}

	public String getPrivatePredefinedStoreDesc() {
		return privatePredefinedStoreDesc;
	}

	public boolean isPublicMode() {
		return activeStore.blnIsPublic();
	}

	/**
	 * True when the active store is a predefined store (id 0).
	 */
	public boolean isPrivateStore() {
		// Both predefined stores have id 0, so this is also true in public mode when the public
		// predefined store is active.
		return activeStore.getIntId() == 0;
	}

	public boolean isActiveStore(ItemIdentity store) {
		return activeStore.equals(store);
	}

	/**
	 * Makes the store the active one, saves it and passes it to the business logic; the form, when
	 * given, refreshes itself through its execute().
	 */
	public void setStore(ItemIdentity store, String description, BaseFormActivity form) {
		// A new identity is built, so the active store does not share the caller's object.
		activeStore = new ItemIdentity(store.getStrUserId(), store.getStrDeviceId(), store.getIntId());
		activeStoreDescription = description;
		values.setActiveStore(activeStore);
		// The business logic inputs follow every change of the active store.
		putStoreInputs(activeStore);
		// Only the given form is refreshed; other open forms are not.
		if (form instanceof ListFormCallbacks) {
			((ListFormCallbacks) form).execute();
		}
	}

	public void resetActiveStore() {
		setStore(PredefinedStores.objPrivatePredefinedStore, privatePredefinedStoreDesc, null);
	}

	public void setPredefinedPrivateStore(BaseFormActivity form) {
		setStore(PredefinedStores.objPrivatePredefinedStore, privatePredefinedStoreDesc, form);
	}

	public void setPublicPredefinedStore(BaseFormActivity form) {
		setStore(PUBLIC_PREDEFINED_STORE, publicPredefinedStoreDesc, form);
	}

	private void putStoreInputs(ItemIdentity store) {
		preferences.putInput("strActiveStoreUser", store.getStrUserId());
		preferences.putInput("strActiveStoreDevice", store.getStrDeviceId());
		preferences.putInput("intActiveStoreId", store.getIntId());
		preferences.putInput("blnPublicMode", store.blnIsPublic());
	}

	public Drawable getPublicDataImage() {
		return publicDataImage;
	}

	public Drawable getPrivateDataImage() {
		return privateDataImage;
	}

	public void updatePrivacyIndicator(ImageView indicator) {
		indicator.setImageDrawable(isPublicMode() ? publicDataImage : privateDataImage);
	}

	/**
	 * Reads the stores and lets the user pick the active one.
	 */
	public void showStores(final BaseFormActivity form) {
		preferences.setCallback(new Task() {
			@Override
			public void run() {
				chooseStore(form);
			}
		});
		preferences.execute(RECEPTOR, "readStores", form, Translator.translate("Reading stores..."));
	}

	private void chooseStore(final BaseFormActivity form) {
		// These are the options read by readStores. Each carries the attributes strUser and
		// strDeviceId, with the store id as its Integer value.
		OptionList stores = (OptionList) preferences.getObject("objStores");
		ElementChooser chooser = new ElementChooser();
		chooser.setCallback(new ElementSelectionListener() {
			@Override
			public void onElementSelected(OptionItem item) {
				ItemIdentity store = new ItemIdentity((String) item.getAttribute("strUser"),
						(String) item.getAttribute("strDeviceId"), (Integer) item.value);
				setStore(store, item.label, form);
			}
		});
		chooser.showSingleChoice(Translator.translate("Select the active store"), stores, form);
	}

	/**
	 * Asks the user for a store on the current form.
	 */
	public void selectStore() {
		showStores((BaseFormActivity) currentActivity);
	}

	// ===========
	// ACCOUNT AND SHOPPING GROUP
	// -----------

	public String getAccountId() {
		return values.getAccountId();
	}

	/**
	 * The owner written on new rows: the account in public mode, "[PRIVATE]" otherwise.
	 */
	public String getDisplayAccount() {
		// In private mode "[PRIVATE]" is the owner, as with the private predefined store created
		// in ClsDatabaseManager.onCreate.
		return isPublicMode() ? getAccountId() : "[PRIVATE]";
	}

	public String getAccountPassword() {
		return values.getAccountPassword();
	}

	public void setAccountPassword(String encryptedPassword) {
		values.setAccountPassword(encryptedPassword);
		// The password is saved and passed to the business logic together, so both hold the same
		// one.
		preferences.putInput("strAccountPassword", encryptedPassword);
	}

	public void setAccount(String accountId, String encryptedPassword) {
		values.setAccountId(accountId);
		preferences.putInput("strAccountId", accountId);
		// strUser follows the account, as set in onCoreInit.
		preferences.putInput("strUser", accountId);
		setAccountPassword(encryptedPassword);
	}

	public boolean hasAccount() {
		// An empty account id means no account.
		return !getAccountId().equals("");
	}

	public boolean isLoggedIn() {
		return hasAccount();
	}

	public String getGroupId() {
		return values.getGroupId();
	}

	public void setGroupId(String groupId) {
		values.setGroupId(groupId);
		preferences.putInput("strGroupId", groupId);
	}

	public boolean hasGroupId() {
		return !getGroupId().equals("");
	}

	public String getDeviceName() {
		return values.getDeviceName();
	}

	public void setDeviceName(String deviceName) {
		values.setDeviceName(deviceName);
		preferences.putInput("strDeviceName", deviceName);
	}

	public void openAccountForm(BaseFormActivity form) {
		openForm(form, "com.solbeVex.psl.client.forms.FrmAccount");
	}

	/**
	 * Checks the account's password with the server; the task runs when it is accepted.
	 */
	public void verifyPassword(String encryptedPassword, BaseFormActivity form, Task onAccepted) {
		checkAccount(getAccountId(), encryptedPassword, true, form, onAccepted);
	}

	/**
	 * Checks an account name and password with the server; the task runs when they are accepted.
	 */
	public void authenticateAccount(String accountName, String encryptedPassword, BaseFormActivity form, Task onAccepted) {
		checkAccount(accountName, encryptedPassword, false, form, onAccepted);
	}

	private void checkAccount(String accountName, String encryptedPassword, boolean alreadyLogged, BaseFormActivity form, Task onAccepted) {
		preferences.addPendingInput("strAccountName", accountName);
		preferences.addPendingInput("strEncryptedPassword", encryptedPassword);
		preferences.addPendingInput("blnAlreadyLogged", alreadyLogged);
		preferences.addPendingInput("blnPasswordConformation", alreadyLogged);
		preferences.addPendingInput("strDeviceId", getStrDeviceId());
		preferences.setCallback(onAccepted);
		preferences.execute(RECEPTOR, "checkAccount", form, Translator.translate("Verifying the account..."));
	}

	public void setPasswordConfirmed(boolean passwordConfirmed) {
		this.passwordConfirmed = passwordConfirmed;
	}

	/**
	 * Once the password was confirmed in this run, the saved one is checked again without asking.
	 */
	public boolean canReauthenticate() {
		return passwordConfirmed;
	}

	public void reauthenticate(BaseFormActivity form, Task onAccepted) {
		verifyPassword(getAccountPassword(), form, onAccepted);
	}

	// ===========
	// SYNCHRONIZATION
	// -----------

	public boolean isSynchronizing() {
		return synchronizing;
	}

	public boolean isReadyToSync() {
		return isStartupDone() && isLoggedIn();
	}

	public boolean isBlocked() {
		return hasAsyncTransactions();
	}

	/**
	 * Two way synchronization with the server in the background; the current list form reads its
	 * rows again afterwards.
	 */
	public void synchronize() {
		// A call made while a synchronization runs, or without an account, does nothing.
		if (synchronizing || !isLoggedIn()) {
			return;
		}
		synchronizing = true;
		backgroundDispatcher.setCallback(new Task() {
			@Override
			public void run() {
				onSynchronized();
			}
		});
		backgroundDispatcher.dispatch(RECEPTOR, "synchronize", Translator.translate("Synchronizing..."), null);
	}

	private void onSynchronized() {
		// After a failure only the flag is cleared; the store is not reset and no form reads its
		// rows again.
		if (backgroundDispatcher.isFaulted()) {
			synchronizing = false;
			return;
		}
		// The synchronization can remove the active store, in which case the private predefined
		// store takes its place.
		if (!backgroundDispatcher.getBoolean("blnActiveStoreFound")) {
			resetActiveStore();
		}
		StringKeyMap<Object> imageTransactions = backgroundDispatcher.getMap("cltImageTransactions");
		// Without an image list the synchronization ends here.
		if (imageTransactions == null) {
			onImagesSynchronized();
			return;
		}
		// The images the synchronization listed are uploaded, downloaded and deleted, as the account
		// and shopping group forms do after theirs; the synchronization ends with them. It runs in the
		// background, so it has a runner of its own and leaves the forms' shared one to them.
		TaskRunner executor = new TaskRunner();
		executor.setProcess(new ImageTransfer());
		executor.putParam("cltImageTransactions", imageTransactions);
		executor.putParam("objHttpDispatcher", httpDispatcher);
		executor.setRetainOnError(true);
		executor.setResultCallback(new ResultCallback() {
			@Override
			public void onResult(StringKeyMap<Object> result) {
				onImagesSynchronized();
			}
		});
		executor.execute();
	}

	private void onImagesSynchronized() {
		synchronizing = false;
		// Only list forms read their rows again, but any form gets its sync icon updated.
		if (currentActivity instanceof BaseListForm) {
			((BaseListForm) currentActivity).readItemsAfterSync();
		}
		if (currentActivity instanceof BaseFormActivity) {
			updateSyncIcon((BaseFormActivity) currentActivity);
		}
	}

	public void syncIfLogged() {
		if (isLoggedIn()) {
			synchronize();
		}
	}

	/**
	 * Called by a form's timer: a change older than five seconds is synchronized.
	 */
	public void refreshIfStale(Identifiable form) {
		Long changeTime = form.getId();
		// The form's id holds the time of its last unsynchronized change in milliseconds, and null
		// means no change is pending. For example, a change at 1000 is still waiting at a tick at
		// 4000 (3000 < 5000) and is synchronized at a tick at 7000.
		if (changeTime == null || System.currentTimeMillis() - changeTime < 5000) {
			return;
		}
		// The id is cleared before synchronizing, so the next tick does not start another
		// synchronization for the same change.
		form.setId(null);
		synchronize();
	}

	/**
	 * Called when a form pauses: its timer stops and a pending change is synchronized.
	 */
	public void refreshListIfStale(Identifiable form) {
		form.getFilter().stop();
		// With no pending change nothing is done. A pending change is synchronized at once,
		// without the five second wait.
		if (form.getId() == null) {
			return;
		}
		form.setId(null);
		synchronize();
	}

	/**
	 * With an account, a timer synchronizes every "sync frequency" minutes.
	 */
	public void scheduleRefreshIfAccount() {
		// Only one timer exists at a time. A changed frequency takes effect only after
		// cancelRefreshTimer and a new call.
		if (!hasAccount() || refreshTimer != null) {
			return;
		}
		// For example, a frequency of 15 gives 900000 ms, and the first run comes after one full
		// period. The long constant keeps the product in long arithmetic.
		long period = values.getSyncFrequency() * 60000L;
		refreshTimer = new Timer();
		refreshTimer.schedule(new ReadyCheckTask(this), period, period);
	}

	public void cancelRefreshTimer() {
		if (refreshTimer == null) {
			return;
		}
		refreshTimer.cancel();
		// A cancelled java.util.Timer cannot be scheduled again, so it is dropped and a new one is
		// made next time.
		refreshTimer = null;
	}

	/**
	 * The synchronize action (id 1) is enabled only with an account.
	 */
	public void updateSyncIcon(BaseFormActivity form) {
		MenuAction action = form.getMenu().containsAction(1) ? form.getMenu().getAction(1) : null;
		if (action != null) {
			action.setEnabled(isLoggedIn());
		}
	}

	// ===========
	// ERROR LOG
	// -----------

	public boolean isPersistingLog() {
		return persistingLog;
	}

	/**
	 * Stores the queued error reports through the business logic, which also sends the events it
	 * saved locally before (the start event among them), so it runs with an empty queue too; the
	 * sent reports leave the queue once they are stored.
	 */
	public void persistLog() {
		// This copies the queue as it is at dispatch time. Reports queued while the save runs are
		// not in the copy and stay for the next call.
		final ArrayList<Report> events = new ArrayList<>(errorReporter.getEvents());
		persistingLog = true;
		logDispatcher.addPendingInput("arrPendingEvents", events);
		logDispatcher.setCallback(new Task() {
			@Override
			public void run() {
				// When the save fails or the business logic reports nothing persisted, the reports
				// stay queued.
				if (!logDispatcher.isFaulted() && logDispatcher.getBoolean("blnEventsPersisted")) {
					errorReporter.getEvents().removeAll(events);
				}
				persistingLog = false;
			}
		});
		logDispatcher.dispatch(RECEPTOR, "persistLog", Translator.translate("Saving the log..."), null);
	}
}
//FIN
