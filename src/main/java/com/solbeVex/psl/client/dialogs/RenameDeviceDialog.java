package com.solbeVex.psl.client.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;

import app.callback.ResultHolder;
import app.callback.Task;

import app.core.i18n.Translator;

import org.torsaNix.ViewUtils;
import org.torsaNix.background.BusinessLogicDispatcher;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.guiComponents.ItfTextBox;

/**
 * Asks for a new device name. Without an account the name is only stored on the device. With an
 * account, the account is renamed first, and the device name is set when that call completes.
 */
public class RenameDeviceDialog extends Dialog {
	// ---------------------------------------------------------------------------------------------------------------------
	
	private ClsAppPsl app;
	private BusinessLogicDispatcher clientSession;
	
	// Main controls -------------------------------------------------------------------------------------------------------
	
	private ItfTextBox nameBox;
	
	// Other settings ------------------------------------------------------------------------------------------------------
	
	/*
	 * The form where this dialog is opened.
	 */
	private BaseFormActivity form;
	
	/*
	 * The current device name.
	 */
	private String currentName;
	
	/*
	 * The callback to be invoked after a new device name is given.
	 */
	private ResultHolder<String> callback;
	
	// ---------------------------------------------------------------------------------------------------------------------
	
	/*
	 * @param form - the form showing this dialog.
	 */
	public RenameDeviceDialog(BaseFormActivity form) {
		// The form is both the dialog's context and the screen the rename request runs on.
		super(form);
		this.form = form;
		app = ClsAppPsl.getInstance();
		clientSession = BusinessLogicDispatcher.getInstance();
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	
	/*
	 * Validates the device name field.
	 *  
	 * @return TRUE if there are no validation errors. FALSE in other case.
	 */
	private boolean validateName() {
		if (! nameBox.checkNotEmpty(Translator.translate("Device Name")))
			return false;
		
		// The comparison ignores case, so changing only the letter case counts as no change. If no
		// current name was set, any non-empty name passes.
		if (nameBox.getStringValue().equalsIgnoreCase(currentName)) {
			String msg = Translator.translate("Please, provide a different device name");
			nameBox.showError(msg);
			return false;
		}
		return true;
	}
	
	/*
	 * Applies the new device name.
	 */
	private void submit() {
		if (! validateName())
			return;
		
		final String name = nameBox.getStringValue();
		
		// If the user does not have an account, just set the indicated name
		// in the device, persist and close ------------------------------------------------------------------------
		if (! app.hasAccount()) {
			applyName(name);
			return;
		}
		
		// Otherwise, request that the new name be set in the account ----------------------------------------------
		
		clientSession.setCallback(new Task() {
			@Override
			public void run() {
				applyName(name);
			}
		});
		
		// The local name is only applied from the callback above, after the renameDevice call
		// returns.
		clientSession.addPendingInput("strDeviceName", name);
		clientSession.execute("functions.ClsAccountFunction", "renameDevice", form,
				Translator.translate("Renaming the device..."));
	}
	
	/*
	 * Sets the given device name in the device and applies the current callback if any.
	 */
	private void applyName(String name) {
		// The name is stored before dismissing, so the device already has it when the callback
		// runs.
		app.setDeviceName(name);
		
		dismiss();
		if (callback != null)
			callback.accept(name);
	}
	
	/*
	 * Builds the screen controls
	 */
	private void buildView() {
		// Map the fields
		nameBox = ViewUtils.findTextBox(this, R.id.TXT_DEVICE_NAME);
		
		// setCurrentName must be called before the dialog is first shown, since this runs from
		// onCreate.
		nameBox.setText(currentName);
		
		// Register support buttons handlers
		ViewUtils.findPlainButton(this, R.id.BTN_OK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		ViewUtils.findPlainButton(this, R.id.BTN_CANCEL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	// Getters and Setters -------------------------------------------------------------------------------------------------
	
	/*
	 * @param callback - the callback to be executed after a new device name is given.
	 */
	public void setCallback(ResultHolder<String> callback) {
		this.callback = callback;
	}
	
	/*
	 * @param currentName - the current device name.
	 */
	public void setCurrentName(String currentName) {
		this.currentName = currentName;
	}
	
	// Lifecycle -----------------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dlg_rename_device);
		
		// This runs after setContentView because the controls are looked up in the layout just
		// set.
		buildView();
		
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				nameBox.requestFocus();
				// Selecting the text lets typing replace the old name at once.
				nameBox.selectAll();
			}
		});
	}
}
