package com.solbeVex.psl.businessLogic.functions;

import java.util.Date;

import org.belleVio.functions.ClsBasicFunction;

/**
 * Forwards group login credentials, the device and the client clock to the remote validation
 * script.
 */
public class ClsShoppingGroupLoginFunction extends ClsBasicFunction {
	public void validate() {
		String device = inpDTO.getString("strDeviceId");
		// Group name and password may be null, unlike the device and account values.
		String groupName = inpDTO.getNullableString("strGroupName");
		String encryptedPassword = inpDTO.getNullableString("strEncryptedPassword");
		String account = inpDTO.getString("strAccountId");
		String password = inpDTO.getString("strAccountPassword");
		httpDispatcher.addParam("strDeviceId", device);
		httpDispatcher.addParam("strGroupName", groupName);
		// The input key strEncryptedPassword is sent under the name strGroupPassword.
		httpDispatcher.addParam("strGroupPassword", encryptedPassword);
		httpDispatcher.addParam("strAccountName", account);
		httpDispatcher.addParam("strAccountPassword", password);
		// The client's current time goes along as datClientTime.
		Date datCurrentTime = new Date();
		httpDispatcher.addParam("datClientTime", datCurrentTime);
		httpDispatcher.execute("validate-group-login.php");
	}
}
