package org.torsaNix;

import java.io.IOException;
import java.io.InputStream;

import com.solbeVex.psl.R;

import app.android.AppHolder;
import app.collection.TypedMap;
import app.common.assets.ResourceSource;
import app.common.localization.LocalizationManager;
import app.crypto.Cipher;

import org.torsaNix.actionmenu.ActionMenuManager;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.background.BusinessLogicDispatcher;
import org.torsaNix.forms.BaseFormActivity;

/**
 * Test-only application: the framework's start with the business receptor and nothing of the app's
 * own (that is ClsAppPsl's job). start() brings it up as the root form would, for tests that open
 * other forms directly.
 */
public class TestApp extends ItfApplicationBase {

	public void start() {
		// No root form: the tests open their forms themselves.
		startWithForm(null);
		setActive(true);
	}

	@Override
	public void onPreInit() {
		AppHolder.setApplication(this);
		// no key material in tests: empty vectors, given back as they are
		codec = new Cipher() {
			@Override
			public byte[] decrypt(byte[] vector) {
				return vector;
			}

			@Override
			public byte[] encrypt(byte[] vector) {
				return vector;
			}
		};
		// Empty key and nonce, only so the fields are not null.
		privateKey = new byte[0];
		nonce = new byte[0];
		assetLoader = new ResourceSource() {
			@Override
			public InputStream openStream(String name) {
				try {
					return getAssets().open(name);
				} catch (IOException e) {
					// A missing asset fails the test at once, as an unchecked exception.
					throw new RuntimeException(e);
				}
			}
		};
	}

	@Override
	protected void onCoreInit() {
		translator = new LocalizationManager(assetLoader);
		// DIRECT dispatch runs the business calls in place, with no background thread.
		preferences = new BusinessLogicDispatcher(BusinessLogicDispatcher.DispatchType.DIRECT, true);
		preferences.setClassLoader(getClassLoader());
		preferences.setBusinessClassName("com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor");
		// The prefix the dispatcher puts before the business class names it is given.
		preferences.setPrefix("com.solbeVex.psl.businessLogic.");
		initDeviceId();
		// the session of a private store with no account
		preferences.putInput("blnPublicMode", false);
		preferences.putInput("strUser", "");
		background = getResources().getDrawable(R.drawable.vct_home_private, null);
	}

	@Override
	protected void onPostInit() {
		// Only forms of the framework's base type are set up; any other activity is left as it is.
		if (currentActivity instanceof BaseFormActivity) {
			((BaseFormActivity) currentActivity).setUpForm();
		}
	}

	@Override
	public TypedMap<Integer, MenuAction> createServiceTask(ActionMenuManager parent, BaseFormActivity form) {
		// No service actions are added: the form keeps the actions it already has.
		return parent.getActions();
	}
}
