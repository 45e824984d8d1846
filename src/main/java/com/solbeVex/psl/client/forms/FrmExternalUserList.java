/*
 * List of external users served by ClsExternalUserFunction, opening FrmExternalUserDetail for a
 * record.
 */
package com.solbeVex.psl.client.forms;

public class FrmExternalUserList extends BaseListForm {
	public FrmExternalUserList() {
		super();
		serviceName = "functions.ClsExternalUserFunction";
		detailFormClass = FrmExternalUserDetail.class;
		emptyIconRes = com.solbeVex.psl.R.drawable.offline_user;
	}
}
