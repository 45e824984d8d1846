/*
 * Sends a group login check to validate-group-login.php. The device, account name and account
 * password come from the session, the group name and encrypted group password come from the extra
 * input, and the current client time is added; nothing is read back here.
 */
package com.solbeVex.psl.businessLogic.functions;

import java.util.Date;

import org.belleVio.functions.ClsBasicFunction;

public class ClsShoppingGroupLoginFunction extends ClsBasicFunction {
	public void validate() {
		String device = inpDTO.getSessionString("strDeviceId");
		String groupName = inpDTO.getExtraString("strGroupName");
		String encryptedPassword = inpDTO.getExtraString("strEncryptedPassword");
		String account = inpDTO.getSessionString("strAccountId");
		String password = inpDTO.getSessionString("strAccountPassword");
		httpDispatcher.addInput("strDeviceId", device);
		httpDispatcher.addInput("strGroupName", groupName);
		httpDispatcher.addInput("strGroupPassword", encryptedPassword);
		httpDispatcher.addInput("strAccountName", account);
		httpDispatcher.addInput("strAccountPassword", password);
		Date datCurrentTime = new Date();
		httpDispatcher.addInput("datClientTime", datCurrentTime);
		httpDispatcher.execute("validate-group-login.php");
	}
}
