/*
 * Represents one in-app product in the billing flow. It holds a SKU, fills its title, price,
 * description and store details from a SkuDetails list, and finishes a purchase by consuming it.
 * PurchaseManager sends results into it through the two listener fields. purchaseListener receives
 * owned-purchase query results, finds this product's Purchase and asks the manager to consume it.
 * The consume result returns through consumeListener, which runs the Task callback on success.
 * setSku and setManager must be called before these listeners fire, and setActivity supplies the
 * context for error dialogs.
 */
package com.solbeVex.psl.client.billing;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.callback.Task;
import app.core.i18n.Translator;

import org.torsaNix.dialogs.Dialogs;

import java.util.List;

public class Product {
	PurchaseManager manager;
	private String sku;
	private String title;
	private String price;
	private String description;
	private SkuDetails skuDetails;
	/**
	 * Forwarding adapter so the manager can deliver owned-purchase query results to this
	 * instance's private handler.
	 */
	PurchaseManager.PurchaseCallback purchaseListener = new PurchaseManager.PurchaseCallback() {
		@Override
		public void onPurchasesResult(int resultCode, List< Purchase> purchases) {
			Product.this.onPurchasesResult(resultCode, purchases);
		}
	};
	/**
	 * Adapter passed to PurchaseManager.consume or consumeWhenReady; it relays the consume result
	 * code to onConsumeResult.
	 */
	ConsumeCallback consumeListener = new ConsumeCallback() {
		@Override
		public void onConsumed(int resultCode, Purchase purchase) {
			Product.this.onConsumeResult(resultCode, purchase);
		}
	};

	private Task callback;
	private Activity activity;

	/**
	 * Linear search by exact SKU string that returns the first match, or null when the list has no
	 * entry for this product; sku must already be set.
	 */
	private SkuDetails findSkuDetails(List<SkuDetails> skuDetailsList) {
		for (SkuDetails skuDetails : skuDetailsList) {
			if (this.sku.equals(skuDetails.getSku())) {
				return skuDetails;
			}
		}
		return null;
	}

	/**
	 * Any nonzero code counts as failure: an error dialog shows the code and the purchase token,
	 * and the callback does not run. Only code 0 (OK) runs the Task callback, if one is set.
	 */
	private void onConsumeResult(int resultCode, Purchase purchase) {
		if (resultCode != 0) {
			String message = "Unexpected error trying to consume the purchased product." +
					"\nError code: " + resultCode;
			message += "\nPurchase token: " + purchase.getPurchaseToken();
			Dialogs.showUnexpectedError(Translator.translate("Unexpected error trying to consume the purchased product."), message, this.activity);
			return;
		}

		if (this.callback != null) this.callback.run();
	}

	private void onPurchasesResult(int resultCode, List<Purchase> purchases) {
		if (resultCode != 0) {
			String message = "Unexpected error trying to get the inventory." +
					"\nError code: " + resultCode;
			Dialogs.showUnexpectedError(Translator.translate("Unexpected error trying to get the inventory."), message, this.activity);
			return;
		}

		// Null when the query succeeded but no owned purchase carries this SKU; the flow then
		// stops with a dialog.
		Purchase purchase = this.findPurchase(purchases);
		if (purchase == null) {
			String message = "Could not find a product purchase." +
					"\nProduct description: " + this.price;
			Dialogs.showUnexpectedError(Translator.translate("Unexpected error trying to get a product purchase."), message, this.activity);
			return;
		}
		// Consumption goes through the manager, which connects first if needed; the outcome comes
		// back through consumeListener.
		this.manager.consumeWhenReady(purchase, this.consumeListener);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public SkuDetails getSkuDetails() {
		return this.skuDetails;
	}

	public String getDescription() {
		return this.description;
	}

	public String getSku() {
		return this.sku;
	}

	/**
	 * Matches a purchase whose SKU list contains this product's SKU, so a purchase that covers
	 * several SKUs still matches; returns the first such purchase or null.
	 */
	public Purchase findPurchase(List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			if (purchase.getSkus().contains(this.sku)) {
				return purchase;
			}
		}
		return null;
	}

	/**
	 * When no entry matches, skuDetails becomes null but title, price and description keep their
	 * earlier values. Example: a list holding only SKU b, searched by product a, leaves a's
	 * skuDetails null.
	 */
	public void updateDetails(List<SkuDetails> skuDetailsList) {
		this.skuDetails = this.findSkuDetails(skuDetailsList);
		if (this.skuDetails == null) //product not found in the returned details
			return;
		this.title = skuDetails.getTitle();
		this.price = skuDetails.getPrice();
		this.description = skuDetails.getDescription();
	}

	public void setManager(PurchaseManager purchaseManager) {
		this.manager = purchaseManager;
	}

	public void setCallback(Task callback) {
		this.callback = callback;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	/**
	 * Receives the response code of a consume call together with the purchase it applied to.
	 */
	public interface ConsumeCallback {
		void onConsumed(int resultCOde, Purchase purchases);
	}
}
