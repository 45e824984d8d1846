package org.torsaNix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import androidx.appcompat.app.AppCompatDelegate;

import com.solbeVex.psl.client.image.ImageLoader;

import app.report.EmailSender;
import app.report.Report;
import app.report.StackTraces;
import app.common.assets.ResourceSource;
import app.collection.StringKeyMap;
import app.collection.TypedMap;
import app.crypto.Cipher;
import app.android.AppInfo;
import app.common.localization.Language;
import app.common.localization.LocalizationManager;
import app.core.text.StringUtil;
import app.core.i18n.Translator;

import app.report.ConnectivityCheck;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.torsaNix.actionmenu.ActionMenuManager;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.background.BusinessLogicDispatcher;
import org.torsaNix.filebrowser.GroupListAdapter;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.guiComponents.EventQueue;
import org.torsaNix.guiComponents.ItfActionButton;
import org.torsaNix.guiComponents.ItfButton;
import org.torsaNix.guiComponents.ItfCheckBox;
import org.torsaNix.guiComponents.ItfLabel;
import org.torsaNix.guiComponents.ItfRadioButton;
import org.torsaNix.guiComponents.ItfTextBox;
import org.torsaNix.task.TaskRunner;

/**
 * Application singleton that wires the form and widget classes to itself and holds settings,
 * device id, server URL and encoded key material.
 */
public abstract class ItfApplicationBase extends Application {
	protected LocalizationManager translator;
	
	/**
	 * The activity currently displayed.
	 */
	protected volatile Activity currentActivity = null;
	
	/**
	 * Unique text string identifying this device. It is included in error reports.
	 */
	protected String deviceId = "";
	
	/**
	 * Utility to open resource streams
	 */
	protected ResourceSource assetLoader;
	
	/**
	 * Dispatcher that receives input values such as the device id and the server URL
	 */
	protected BusinessLogicDispatcher preferences;
	
	/**
	 * Decoder for the encrypted key fields
	 */
	protected Cipher codec;
	
	protected TaskRunner platformInfo;
	
	protected ClsAsyncTaskService taskService = null;

	/**
	 * Queue that error reports are added to
	 */
	protected EventQueue errorReporter;
	
	
	/**
	 * Count of the active asynchronous transactions.
	 */
	private int asyncTransactionCount = 0;

	/**
	 * Application settings. Simple variables are cached to allow fast access to them.
	 */
	protected AppPreferences settings;

	/**
	 * The device background image.
	 */
    protected Drawable background;

    // ==========
    // Encrypted values. They need to be decoded with the codec
    // ----------
    
    protected byte[] publicKey;
    protected byte[] privateKey;
	protected byte[] nonce;
	protected byte[] sharedKey;
	protected byte[] signature;

	/**
	 * URL of the backend server.
	 */
    protected String serverHost;
    protected String serverFullUrl;
	protected String applicationPath;

	protected ImageLoader serverConnection;
	
	protected boolean initialized = false;
	
	private boolean startupDone;
	private boolean active = false;
	protected boolean restartRequested = false;
	
	/**
	 * Global busy counter.
	 */
	private static int busyCount;
	
	/**
	 * Never read or written in this class.
	 */
	private int idleCount = 0;
	
	@Deprecated
	private StringKeyMap<Object> pendingParams = new StringKeyMap<>();
	private Object pendingData = null;

	/**
	 * Global instance of the current application object
	 */
	private static ItfApplicationBase instance;

	/**
	 * If true, the application is not terminated when it is closed while idle
	 */
	private boolean keepAlive = false;

	/**
	 * Controls time-out behavior.
	 */
	private boolean offlineEnabled;
	
	private boolean debugLogging;
	
	private boolean touchKeyboard;
	
	/**
	 * Standard Android entry point to resources
	 */
	protected Resources resources;

    /**
     * Preferred orientation read from the settings
     */
	private int orientation;
	
	private boolean alreadyShown = false;
	
	protected boolean inForeground = false;
	
	/**
	 * True when the dark theme is applied.
	 */
	protected boolean darkTheme = false;

	/**
	 * Grayscale color filter.
	 */
	private final ColorMatrixColorFilter grayscaleFilter;
	
	/**
	 * Set in startup of the application.<br/>
	 * It catches exceptions and saves the error in files, so the application can be forced to close.
	 */
	private CrashHandler crashHandler;
    
    /**
     * The instance and the static back references are set before any activity runs, so widgets can
     * reach the application as soon as they are created.
     */
    public ItfApplicationBase() {
    	super();
    	instance = this;
    	new KeyShortcuts().assignKeyCodes();
    	BaseFormActivity.setItfApp(this);
    	ItfTextBox.setObjApplication(this);
    	ItfLabel.setObjApplication(this);
    	ItfButton.setObjApplication(this);
    	ItfCheckBox.setObjApplication(this);
    	ItfRadioButton.setObjApplication(this);
    	MenuAction.setApp(this);
    	ActionMenuManager.setApp(this);
    	ItfActionButton.setObjApplication(this);
    	GroupListAdapter.setApp(this);
    	 
    	// Installed as the process-wide default handler, so any uncaught exception on any thread
    	// ends in CrashHandler.
    	crashHandler = new CrashHandler(this);
    	Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    	
    	platformInfo = TaskRunner.getInstance();
    	
		errorReporter = new EventQueue();
    	// Kept final and built once; every caller of getGrayscaleFilter shares this one filter.
    	grayscaleFilter = ViewUtils.createGrayscaleFilter();
    }
    
	/**
	 * Generate an unique ID for every device. When an Android ID is possible, use that.
	 * If not possible, generate a GUID.
	 */
	private String resolveDeviceId() {
		// The Android ID is preferred; a random GUID is used only when no activity is current or
		// the system returns no ID. The prefixes tell the two kinds apart.
		String result = getAndroidIdDeviceId();
		if(result == null) {
			result = generateGuidDeviceId();
		}
		return result;
	}

	@SuppressLint("HardwareIds")
	private String getAndroidIdDeviceId() {
		// Needs an activity for its content resolver; before one is set, this returns null and the
		// caller falls back to a GUID.
		if(currentActivity == null) {
			return null;
		}
		String androidId = Settings.Secure.getString(currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId == null) {
			return null;
		}
		return "AID_" + androidId;
	}

	private String generateGuidDeviceId() {
		return "GUID_" + UUID.randomUUID().toString();
	}

	/**
	 * Get the current application singleton
	 */
	public static ItfApplicationBase getInstance() {
    	return instance;
    }
    
    /**
     * For internal use only
     */
    private void startupInit() {
		onCoreInit();
		initLanguage();
	}

	/**
	 * Must run before initTheme, startupInit and initKeyboard, which all read settings.
	 */
	private void loadSettings() {
		settings = new AppPreferences();
    	
    	// ===========
    	// SAVE REFERENCES TO OTHER MODULES
    	// -----------
    	
    	BaseFormActivity.setHelper(settings);
    	
    	// Flags are copied once here; later changes to settings are not seen until setters are
    	// called.
    	offlineEnabled = settings.isTimeoutDisabled();
    	debugLogging = settings.isLockScreenDisabled();
    	orientation = settings.getFavoriteOrientation();
	}

	/**
	 * Static and unsynchronized; increments and decrements from different threads can be lost.
	 */
	public static void incrementBusyCount() {
		busyCount++;
	}
	
	public static void decrementBusyCount() {
		busyCount--;
	}

	/**
	 * True while some work has raised the busy count; forms ignore new actions meanwhile.
	 */
	public boolean isBusy() {
		return busyCount > 0;
	}

	/**
	 * Tells the user that the action just asked for is not allowed.
	 */
	public void notifyNotAllowed() {
		BaseFormActivity.showToast(Translator.translate("This action is not allowed"), currentActivity);
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}
	
	public Drawable getBackground() {
		return background;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * Not named getDeviceId: Android's Context has a getDeviceId() of its own (the virtual device's
	 * number), which this would clash with.
	 */
	public String getStrDeviceId() {
		return deviceId;
	}

	/**
	 * The application's label, as the launcher shows it.
	 */
	public String getAppName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	public Cipher getCodec() {
		return codec;
	}

	public AppPreferences getSettings() {
		return settings;
	}

	public CrashHandler getCrashHandler() {
		return crashHandler;
	}

	public ColorMatrixColorFilter getGrayscaleFilter() {
		return grayscaleFilter;
	}

	public ImageLoader getServerConnection() {
		return serverConnection;
	}

	public Resources getAppResources() {
		return resources;
	}
	
	public ClsAsyncTaskService getTaskService() {
		return taskService;
	}

	public String getServerFullUrl() {
		return serverFullUrl;
	}

	/**
	 * These accessors need codec set and the matching byte array loaded; otherwise a
	 * NullPointerException is likely.
	 */
	public String getPublicKeyText() {
		return codec.decryptToString(publicKey);
	}

	public String getSharedKeyText() {
		return codec.decryptToString(sharedKey);
	}

	public String getNonceText() {
		return codec.decryptToString(nonce);
	}

	public String getPrivateKeyText() {
		return codec.decryptToString(privateKey);
	}

	/**
	 * Helper to store data that will be taken by the next form.
	 */
	public void setPendingData(Object data) {
		pendingData = data;
	}
	
	/**
	 * Detects if current orientation is horizontal or vertical
	 */
	public int getConfigOrientation() {
		return resources.getConfiguration().orientation;
	}
	
	public void reportError(String message, String technicalError) {
    	reportErrorWithType(message, technicalError, "ERROR");
    }

	public void reportErrorWithType(String message, String technicalError, String reportType) {
		Report report = new Report(message, getStrDeviceId(), reportType);
		report.addValue("SOURCE", "CLIENT");
		if(technicalError != null) {
			report.addValue("TECHNICAL_ERROR", technicalError);
		}
		report.addValue("APPLICATION_VERSION", AppInfo.INSTANCE.getVersionString());
		sendErrorReport(report);
	}

	public void sendErrorReport(Report report) {
		if(errorReporter == null) {
			return;
		}
		errorReporter.addEvent(report);
	}

	/**
	 * Reports an error that was trapped by the application.
	 */
	public void reportTrappedError(String message) {
		reportErrorWithType(message, null, "TRAPPED_ERROR");
	}
	
	/**
	 * Reports an error that was trapped by the application, with technical details.
	 */
	public void reportTrappedErrorDetail(String message, String technicalDetail) {
		reportErrorWithType(message, technicalDetail, "TRAPPED_ERROR");
	}
	
	/**
	 * Retrieve data set with {@link #setPendingData(Object)}
	 */
	public Object takePendingData() {
		// Taking the pending data also resets the shown flag, so the next form may show its
		// dialogs again.
		alreadyShown = false;
		Object result = pendingData;
		pendingData = null;
		return result;
	}
	
	/**
	 * Register a key/value pending parameter.
	 */
	@Deprecated
	public void addPendingParam(String key, Object value) {
		pendingParams.add(key,  value);
	}
	
	public Object getPendingData() {
		return pendingData;
	}

	/**
	 * Open a resource through the asset loader.
	 * @param name Resource identifier.
	 * @return Stream that can be used to read the requested resource.
	 */
	public InputStream open(String name) {
		return assetLoader.open(name);
	}
	
	public void incrementAsyncCount() {
		asyncTransactionCount++;
	}
	
	/**
	 * Order matters: resources and settings are loaded first, then theme, core init and language,
	 * then keyboard, then onPostInit, and finally the session and executor are handed to the
	 * forms.
	 */
	public void startWithForm(BaseFormActivity activity) {
		initialized = true;
    	
    	onPreInit(); // To be overridden in the app itself
    	
    	resources = getResources();
    	loadSettings();
    	
    	initTheme();
    	startupInit();
    	
    	initKeyboard(); // Must be before onPostInit
    	onPostInit();
    	
    	BaseFormActivity.setSession(preferences);
    	BaseFormActivity.setExecutor(TaskRunner.getInstance());
	}
	
	/**
	 * Marks the dialogs as shown.
	 * @return False the first time after a reset, true if they were already marked as shown.
	 */
	public boolean checkAndMarkShown() {
		if(!alreadyShown) {
			alreadyShown = true;
			return false;
		}
		return true;
	}

	/**
	 * Detects if the device is in night mode.
	 */
	public boolean isNightMode() {
		Configuration cfg = resources.getConfiguration();
		boolean isNightModeActive = (cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		return isNightModeActive;
	}

	/**
	 * Check if there is an activity able to handle the indicated intent.
	 */
	public boolean canHandleIntent(String intentIdentifier) {
		Intent intent = new Intent(intentIdentifier);
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// An empty list means no activity can handle the intent.
		if(list.size() <= 0) {
			return false;
		}
		return true;
	}
	
	public boolean checkDeviceSupport() {
		return ConnectivityCheck.isConnected(this); 
	}
	
	public void restartApp() {
		if(currentActivity == null) {
			return;
		}
		PackageManager pm = currentActivity.getPackageManager();
		// getLaunchIntentForPackage can return null, and addFlags would then throw.
		Intent mStartActivity = pm.getLaunchIntentForPackage(currentActivity.getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentActivity.startActivity(mStartActivity);
	}
	
	/**
	 * Detects if there are asynchronous transactions active at the moment.
	 */
	public boolean hasAsyncTransactions() {
		return asyncTransactionCount != 0;
	}
	
	/**
	 * Ensures the device ID is generated and loaded
	 */
	protected void initDeviceId() {
		// A generated id is stored in settings, so later starts reuse the same id.
		String currentId = settings.getDeviceId();
		if(StringUtil.isNullOrEmpty(currentId)) {
			currentId = resolveDeviceId();
			settings.setDeviceId(currentId);
		}
		setDeviceId(currentId);
	}

	public boolean isSpeechRecognitionAvailable() {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		return activities.size() != 0;
	}
	

	public void shareMessage(String subject, String body, Context context) {
		shareMessageWithUri(subject, body, null, context);
	}

	public void resetShownFlag() {
		alreadyShown = false;
	}

	public void shareMessageWithUri(String subject, String body, Uri file, Context context) {
		// The nonce value is passed to the email sender as the recipient address.
		String email = getNonceText();
		EmailSender.INSTANCE.sendEmail(context, email, subject, body, file);
	}

	protected void setServerBaseUrl(String url) {
		serverHost = url;
		serverFullUrl = url + "/" + applicationPath + "/";
		preferences.putInput("strApplicationServerFullUrl", serverFullUrl);
	}

	/**
	 * Retrieve the pending parameters, emptying the list immediately to prepare for a new open.
	 */
	@Deprecated
	public StringKeyMap<Object> takePendingParams() {
		alreadyShown = false;
		StringKeyMap<Object> result = pendingParams;
		pendingParams = new StringKeyMap<>();
		return result;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
	}

	public void setOfflineEnabled(boolean offlineEnabled) {
		this.offlineEnabled = offlineEnabled;
	}

	public void decrementAsyncCount() {
		// Never goes below zero; an extra decrement is ignored.
		if(asyncTransactionCount == 0) {
			return;
		}
		asyncTransactionCount--;
		
		// ===========
		// Without a task service, report the problem as a trapped error
		// -----------
		if (taskService == null) {
			String traceDetails = "mObjThreadedDispatcherService is null.";
			traceDetails += "\nmIntAsyncTransactionsCount: " + asyncTransactionCount;
			reportTrappedErrorDetail("mObjThreadedDispatcherService is null.", traceDetails + "\n\nStack trace:\n" + StackTraces.currentStackTrace());
		}
		else {
			taskService.stopIfIdle();
		}
	}

	public void setInForeground(boolean inForeground) {
		if(inForeground) {
			onEnterForeground();
		}else {
			onEnterBackground();
		}
		// The hook runs before the flag changes, so inside it isInForeground still shows the
		// previous state.
		this.inForeground = inForeground;
	}
	
	public void onAppClosed() {
		active = false;
		restartRequested = false;
		
		// The process stays alive when keep-alive is set or async work is pending.
		if(keepAlive || hasAsyncTransactions()) {
			return;
		}
		onTerminate();
	}

	protected void setStartupDone(boolean startupDone) {
		this.startupDone = startupDone;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDarkTheme() {
		return darkTheme;
	}

	public void initLanguage() {
    	String currentLanguage = settings.getCurrentLanguage();
    	// An empty stored language means none was chosen: the device language is used only when
    	// supported and not in automatic mode, otherwise English.
    	if(currentLanguage.equals("")) {
    		currentLanguage = Locale.getDefault().getLanguage();
    		if(!translator.isSupported(currentLanguage) || translator.getLanguage(currentLanguage) . getMode() == Language.Mode.AUTOMATIC) {
    			currentLanguage = "en";
    		}
    	}

    	translator.setLanguage(currentLanguage);
    	translator.apply();
    }

	public boolean isDebugLogging() {
		return debugLogging;
	}

	/**
	 * Stores the device id and passes it to the dispatcher.
	 */
	protected void setDeviceId(String pobjNewDeviceId) {
		this.deviceId = pobjNewDeviceId;
		// The id also goes to the dispatcher, so preferences must be set before the first call.
		preferences.putInput("strDeviceId", pobjNewDeviceId);
	}

	public boolean isOfflineEnabled() {
		return offlineEnabled;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public abstract TypedMap<Integer, MenuAction> createServiceTask(ActionMenuManager parent, BaseFormActivity form);

	public boolean isInForeground() {
		return inForeground;
	}

	public abstract void onPreInit();

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

    protected abstract void onCoreInit();

    public boolean isRestartRequested() {
		return restartRequested;
	}

	public void initKeyboard() {
    	int showShortcut = settings.getShowKeyboardShortcuts();
	    	
	    // Setting values: 0 means auto, where a device without a physical keyboard gets false; 1
	    // is always true; any other value is false.
	    if (showShortcut == 0) { // 0 means the user left this setting in Auto mode
	    	// ===========
	    	// In Auto mode, detect if the device has a keyboard
	    	// -----------
	    	if(resources.getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
	    		touchKeyboard = false;
	    	}else {
	    		touchKeyboard = true;
	    	}
	    }else if(showShortcut == 1) { // 1 means the user selected "always show"
	    	touchKeyboard = true;
	    }else { // any other value, no show
	    	touchKeyboard = false;
	    }
    }
    
	/**
     * Allows an application-specific initialization.
     */
    protected abstract void onPostInit();

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isStartupDone() {
		return startupDone;
	}
	
	/**
	 * Sets the object that will be providing asynchronous threads of execution
	 */
	public void setTaskService(ClsAsyncTaskService obTaskService) {
		taskService = obTaskService;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Applies the theme stored in the application settings
	 */
	public void initTheme() {
		applyTheme(settings.getTheme());
	}

	public void applyTheme(String theme) {
		if(theme.equals("LIGHT")) {
			darkTheme = false;
		}else if(theme.equals("DARK")) {
			darkTheme = true;
		}else {
			// Any theme other than "LIGHT" or "DARK" follows the system night mode.
			darkTheme = isNightMode();
		}

		AppCompatDelegate.setDefaultNightMode(darkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
	}

	public boolean isTouchKeyboard() {
		return touchKeyboard;
	}

	/**
	 * Called when the application enters the foreground.
	 */
	protected void onEnterForeground() {
	}

	/**
	 * Called when the application enters the background.
	 */
	protected void onEnterBackground() {}
}
