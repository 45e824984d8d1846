package com.solbeVex.psl.client.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solbeVex.psl.testing.AppTestRun.server;
import static com.solbeVex.psl.testing.AppTestRun.waitFor;

import android.view.View;
import android.widget.TextView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmAccountDetail;
import com.solbeVex.psl.client.forms.PslBaseForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * FrmAccountDetail opened for a new account. No Play billing service answers here, so its
 * PurchaseManager finds billing unavailable: the form offers no purchase and shows no price, and
 * Save stays on, so the account is created without a purchase (the server stand-in, started by
 * stubs/start.sh, allows free accounts; AccountsTest creates one).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPurchaseTest {

	/** A root form like FrmMenu: the first form of a run starts the application. */
	public static class RootForm extends PslBaseForm {
		public RootForm() {
			isRootForm = true;
			contentLayoutId = R.layout.frm_welcome;
		}
	}

	@Test
	public void withBillingUnavailableANewAccountOffersNoPurchaseAndShowsNoPrice() throws Exception {
		// AsyncTasks run inline on the calling thread, so background work a form starts is done by
		// the time the starting call returns, and waitFor only has to poll.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Building the root form first starts the application, so getInstance has an instance and
		// startup can finish.
		Robolectric.buildActivity(RootForm.class).setup();
		ClsAppPsl app = ClsAppPsl.getInstance();
		waitFor(app::isStartupDone);
		server();

		FrmAccountDetail.NewAccountArgs args = new FrmAccountDetail.NewAccountArgs();
		args.setNewAccount(true);
		// Set before the form is built, so the new-account arguments are already pending when the
		// form is created.
		app.setPendingData(args);
		FrmAccountDetail form = Robolectric.buildActivity(FrmAccountDetail.class).setup().get();
		TextView price = form.findViewById(R.id.LBL_NEW_ACCOUNT_PRICE);
		// The price text is filled in after the billing check, not on creation, so wait for text
		// before reading it.
		waitFor(() -> price.getText().length() > 0);
		assertTrue(price.getText().toString().startsWith("New account creations are free"));
		assertEquals(View.GONE, form.findViewById(R.id.LYT_VOLUNTARY_PAYMENT).getVisibility());

		// Without billing, Save stays on, so a new account can still be created free.
		assertTrue(form.getMenu().getAction(R.id.ACT_SAVE).isEnabled());
	}
}
