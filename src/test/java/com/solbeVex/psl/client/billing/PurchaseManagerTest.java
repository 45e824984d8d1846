/*
 * Checks how PurchaseManager reports a failed purchase update when billing never connects. The
 * manager is tied to a plain activity and left unconnected. The test then feeds it an error result
 * and reads the alert dialog it shows, which must hold both the response code and a readable
 * description of it.
 */
package com.solbeVex.psl.client.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * PurchaseManager as FrmAccountDetail sets it up. No Play billing service answers here, so
 * connect() finds billing unavailable: that is the unpaid answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

	@Test
	public void aPurchaseErrorIsDescribedWithTheManagersMessage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PurchaseManager manager = new PurchaseManager();
		manager.setActivity(activity);
		// With no billing service to answer, connect(null) leaves the manager unconnected. The
		// assertion makes sure the update below is handled on that path.
		manager.connect(null);
		assertFalse(manager.isConnected());

		// Code 6 is the Play Billing library's ERROR response. A null purchase list is passed, as
		// in a failed update.
		manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(6).build(), null);

		// The latest shown dialog is cast to AlertDialog so that its shadow can return the message
		// text.
		String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
		assertTrue(message, message.contains("Error code: 6\nError description: Fatal error during the API action"));
	}
}
