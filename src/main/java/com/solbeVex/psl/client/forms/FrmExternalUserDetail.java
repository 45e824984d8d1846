/*
 * Detail form for an external user. For new records it pre-fills the hidden user and device
 * fields, and it can report the saved record's id back to the form that opened it.
 */
package com.solbeVex.psl.client.forms;

import app.callback.ResultHolder;

import org.torsaNix.forms.FrmDetail;
import org.torsaNix.guiComponents.HiddenField;

public class FrmExternalUserDetail extends AppDetailForm {
	private HiddenField userField;
	private HiddenField deviceField;
	private HiddenField currentUserField;
	private ResultHolder<Integer> onCloseCallback;

	public FrmExternalUserDetail() {
		super();
		contentLayoutId = com.solbeVex.psl.R.layout.frm_detail;
	}

	public static String ON_CLOSE_KEY = "objOnClose";

	private void bindFields() {
		userField = createPanel("hdnUser");
		deviceField = createPanel("hdnDevice");
		currentUserField = createPanel("hdnCurrentUser");
	}

	@Override
	protected void onAfterSave() {
		if (onCloseCallback != null) {
			// This runs after any save, add or edit alike, and passes whatever
			// intLastAutoincrement the session holds.
			Integer lastId = session.getIntObject("intLastAutoincrement");
			onCloseCallback.setValue(lastId);
		}
	}

	@Override
	protected void setInitialState() {
		if (objectList.containsKey(ON_CLOSE_KEY)) {
			onCloseCallback = (ResultHolder) objectList.get(ON_CLOSE_KEY);
		}
		bindFields();
		currentUserField.setValue(getPslApp().getDisplayAccount());
		// Only new records take the current account and device id; existing ones keep their stored
		// values.
		if (state == FrmDetail.FormState.ADD) {
			userField.setValue(currentUserField.getValue());
			deviceField.setValue(getPslApp().getStrDeviceId());
		}
		super.setInitialState();
	}
}
