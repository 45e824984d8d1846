/*
 * Wraps the Google Play BillingClient for one-time in-app products. It connects lazily, loads
 * store details into Product objects, launches purchases and consumes them afterwards. Entry
 * points such as purchase, getInventory and consumeWhenReady check the connected flag; when it is
 * false they call connect with a Task that repeats the work once setup finishes. A purchase stores
 * skuId and currentProduct, then either consumes an already-owned purchase of that SKU or launches
 * the billing flow. The Play result arrives in onPurchasesUpdated, which queries owned purchases
 * and hands them to currentProduct for consumption. setActivity must run before connect, because
 * the availability check and the client are built from that activity.
 */
package com.solbeVex.psl.client.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.callback.Task;
import app.collection.TypedMap;
import app.core.i18n.Translator;

import org.torsaNix.dialogs.Dialogs;
import org.torsaNix.forms.BaseFormActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to manage the purchase of In App products using Google Play Billing
 */
public class PurchaseManager implements PurchasesUpdatedListener {
	/**
	 * Built anew by each connect call that finds billing available; null until then.
	 */
	private BillingClient billingClient;
	private Activity activity;
	private String developerPayload;

	/**
	 * Changed only by the setup and disconnect listeners; it decides whether entry points call
	 * connect first.
	 */
	private boolean connected = false;
	/**
	 * skuId and currentProduct describe the purchase in progress and are read later by
	 * handleOwnedPurchases and onPurchasesUpdated; a new purchase call overwrites both.
	 */
	private String skuId;
	private Product currentProduct;
	/**
	 * Filled by the constructor with readable text for known billing response codes.
	 */
	private TypedMap<Integer, String> errorDescriptions;
	private final org.torsaNix.ItfApplicationBase errorReporter = org.torsaNix.ItfApplicationBase.getInstance();

	public PurchaseManager() {
		initErrorDescriptions();
	}

	/**
	 * Checks whether any installed service answers the Play in-app billing bind intent; an empty
	 * query result means billing cannot be used on this device.
	 */
	public static boolean isBillingServiceAvailable(Context context) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent, 0);
		return list.size() > 0;
	}

	/**
	 * Call this method to purchase a product
	 * @param p Product to be purchased
	 * @param skuId identifier passed on to the billing flow
	 */
	public void purchase(Product p, String skuId) {
		if (connected) {
			this.startProductPurchase(p, skuId);
		} else {
			// When not connected, the purchase is deferred into the connect callback, which runs
			// after the connection attempt whatever its outcome.
			this.connect(new Task() {
				@Override
				public void run() {
					PurchaseManager.this.startProductPurchase(p, skuId);
				}
			});
		}
	}

	/**
	 * Use this method only to initialize the billing client.
	 * @param callback Callback that runs once the connection attempt has finished, or right away when billing is not available
	 */
	public void connect(final Task callback) {
		// With no billing service, no client is built, yet the callback still runs so the caller's
		// work continues.
		if(!isBillingServiceAvailable(activity)) {
			if (callback != null) callback.run();
			return;
		}

		// Registers this manager as the purchases-updated listener, so purchase outcomes arrive in
		// onPurchasesUpdated.
		this.billingClient = BillingClient.newBuilder(activity)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				PurchaseManager.this.connected = false;
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Only response code 0 (OK) marks the client connected; the callback runs in
				// either case.
				if (billingResult.getResponseCode() == 0) {
					PurchaseManager.this.connected = true;
				}
				if (callback != null)
					callback.run();
			}
		};
		this.billingClient.startConnection(billingClientStateListener);
	}

	private void startProductPurchase(final Product p, final String skuId) {
		PurchaseCallback ownedPurchasesCallback = new PurchaseCallback() {
			@Override
			public void onPurchasesResult(int resultCode, List<Purchase> purchases) {
				PurchaseManager.this.handleOwnedPurchases(p, resultCode, purchases);
			}
		};

		// Saved before the query so that handleOwnedPurchases can pass the id into the billing
		// flow and onPurchasesUpdated can find the product.
		this.skuId = skuId;
		this.currentProduct = p;
		// Owned purchases are checked first, so an unconsumed earlier purchase of this SKU is
		// consumed instead of being bought again.
		this.queryPurchases(ownedPurchasesCallback);
	}

	public void getInventory(final List<Product> products, final InventoryCallback inventoryCallback) {
		if (connected) {
			this.queryInventory(products, inventoryCallback);
		} else {
			this.connect(new Task() {
				@Override
				public void run() {
					PurchaseManager.this.queryInventory(products, inventoryCallback);
				}
			});
		}
	}

	private void handleOwnedPurchases(Product p, int resultCode, List<Purchase> purchases) {
		if (resultCode != 0) {
			String message = "Unexpected error trying to retrieve already owned products." +
					"\nError code: " + resultCode +
					"\nError description: " + this.getErrorDescription(resultCode);
			Dialogs.showUnexpectedError(
					Translator.translate("Unexpected error trying to retrieve already owned products."),
					message, this.activity);
			this.errorReporter.reportError("Unexpected error trying to retrieve already owned products.", message);
			return;
		}

		// If an existing purchase of this SKU is found, it is consumed through the product's
		// listener, which runs the product's callback on success; no billing flow starts.
		Purchase purchase = p.findPurchase(purchases);
		if (purchase != null) {
			this.consumeWhenReady(purchase, p.consumeListener);
		} else {
			BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
			builder.setSkuDetails(p.getSkuDetails());
			builder.setObfuscatedAccountId(this.skuId);
			BillingFlowParams billingFlowParams = builder.build();
			BillingResult billingResult = this.billingClient.launchBillingFlow(this.activity, billingFlowParams);

			// Only a failure to start the flow is handled here; the purchase outcome itself
			// arrives later in onPurchasesUpdated.
			if (billingResult.getResponseCode() != 0) {
				String message = "Unexpected error trying to begin a purchase transaction." +
						"\nError code: " + billingResult +
						"\nError description: " + this.getErrorDescription(billingResult.getResponseCode());
				Dialogs.showUnexpectedError(
						Translator.translate("Unexpected error trying to begin a purchase transaction."),
						message, this.activity);
				this.errorReporter.reportError("Unexpected error trying to begin a purchase transaction.", message);
			}
		}
	}

	/**
	 * Asks Play for details of every product's SKU with the inapp type; the asynchronous response
	 * goes to onInventoryResult together with the same products list and callback.
	 */
	public void queryInventory(final List<Product> products, final InventoryCallback callback) {
		SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
		List<String> skuList = new ArrayList<>();
		for (Product product : products) {
			skuList.add(product.getSku());
		}
		skuDetailsParamsBuilder.setSkusList(skuList);
		skuDetailsParamsBuilder.setType("inapp");
		SkuDetailsParams skuDetailsParams = skuDetailsParamsBuilder.build();
		SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
				PurchaseManager.this.onInventoryResult(products, callback, billingResult.getResponseCode(), list);
			}
		};
		this.billingClient.querySkuDetailsAsync(skuDetailsParams, listener);
	}

	/**
	 * Reports success only when the response is OK, the list is non-null and its size equals the
	 * product count. Each failure shows a dialog, reports the error and calls back with false and
	 * the unchanged products.
	 */
	private void onInventoryResult(List<Product> products, InventoryCallback callback, int resultCode, List<SkuDetails> skuDetailsList) {
		if (resultCode != 0) {
			String message = "Unexpected error trying to retrieve a store inventory." +
					"\nError code: " + resultCode +
					"\nError description: " + this.getErrorDescription(resultCode);
			Dialogs.showUnexpectedError(
					Translator.translate("Unexpected error trying to retrieve a store inventory."),
					message, this.activity);
			this.errorReporter.reportError("Unexpected error trying to retrieve a store inventory.", message);
			callback.onResult(false, products);
			return;
		}

		if (skuDetailsList == null) {
			String message = "The returned product detail list is null";
			Dialogs.showUnexpectedError(
					Translator.translate("Unexpected error trying to retrieve a store inventory."),
					message, this.activity);
			this.errorReporter.reportError("The returned product detail list is null", message);
			callback.onResult(false, products);
			return;
		}

		// Example: three products queried but two details returned fails the whole inventory, and
		// none of the products is filled.
		if (skuDetailsList.size() != products.size()) {
			String message = "Count mismatch between products queried and returned";
			Dialogs.showUnexpectedError(Translator.translate("Unexpected error trying to retrieve a store inventory."),
					message, this.activity);
			this.errorReporter.reportError("Count mismatch between products queried and returned", message);
			callback.onResult(false, products);
			return;
		}

		// Each product picks its own entry out of the shared list by SKU.
		for (Product product : products)
			product.updateDetails(skuDetailsList);
		callback.onResult(true, products);
	}

	private void initErrorDescriptions() {
		this.errorDescriptions = new TypedMap<Integer, String>();
		this.errorDescriptions.add(-3, "Service timeout");
		this.errorDescriptions.add(-2, "Requested feature is not supported by Play Store on the current device.");
		this.errorDescriptions.add(-1, "Service disconnected");
		this.errorDescriptions.add(1, "Transaction cancelled by the user");
		this.errorDescriptions.add(2, "Network connection is down");
		this.errorDescriptions.add(3, "Billing API version is not supported for the type requested");
		this.errorDescriptions.add(4, "Requested product is not available for purchase");
		this.errorDescriptions.add(5, "Invalid arguments provided to the API or the app is not correctly signed");
		this.errorDescriptions.add(6, "Fatal error during the API action");
		this.errorDescriptions.add(7, "Failure to purchase since item is already owned");
		this.errorDescriptions.add(8, "Failure to consume since item is not owned");
	}

	/**
	 * Example: code 7 yields the already-owned text, while a code absent from the map yields the
	 * bracketed placeholder.
	 */
	private String getErrorDescription(int resultCode) {
		if (this.errorDescriptions.containsKey(resultCode)) {
			return this.errorDescriptions.get(resultCode);
		} else
			return "[Error description not found]";
	}

	//called when products has been purchased
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Code 1 (user cancelled) shows only a toast; any other failure shows an error dialog and
		// stops.
		if (billingResult.getResponseCode() != 0) {
			if (billingResult.getResponseCode() == 1) {
				// Handle an error caused by a user cancelling the purchase flow.
				BaseFormActivity.showToast(Translator.translate("Payment cancelled"), this.activity);
				return;
			}
			String message = "Unexpected error trying to purchase a product." +
					"\nError code: " + billingResult.getResponseCode();
			message += "\nError description: " + this.getErrorDescription(billingResult.getResponseCode());
			Dialogs.showUnexpectedError(Translator.translate("Unexpected error trying to purchase a product."), message, this.activity);
			return;
		}

		//we query the purchases to get the current purchase and then consume it
		this.queryPurchases(new PurchaseCallback() {
			@Override
			public void onPurchasesResult(int resultCode, List<Purchase> purchases) {
				PurchaseManager.this.currentProduct.purchaseListener.onPurchasesResult(resultCode, purchases);
			}
		});
	}

	/**
	 * Consumes at once when connected; otherwise connects and consumes in the connect callback.
	 */
	public void consumeWhenReady(final Purchase purchase, final Product.ConsumeCallback callback) {
		if (this.connected) {
			this.consume(purchase, callback);
		} else {
			this.connect(new Task() {
				@Override
				public void run() {
					PurchaseManager.this.consume(purchase, callback);
				}
			});
		}
	}

	/**
	 * The purchase token identifies what to consume; the callback receives the response code and
	 * the original Purchase object, not the token returned by Play.
	 */
	public void consume(final Purchase purchase, final Product.ConsumeCallback callback) {
		ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String outToken) {
				callback.onConsumed(billingResult.getResponseCode(), purchase);
			}
		};
		ConsumeParams.Builder consumeParamsBuilder = ConsumeParams.newBuilder();
		consumeParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
		ConsumeParams consumeParams = consumeParamsBuilder.build();
		this.billingClient.consumeAsync(consumeParams, consumeResponseListener);
	}

	/**
	 * Use this method only to close the billing client connection.
	 */
	public void disconnect() {
		if (this.connected)
			this.billingClient.endConnection();
	}

	/**
	 * @return whether the client is connected to the google play billing client service
	 */
	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * This method is used to know if the user has purchased different products
	 * @param purchaseCallback callback that receives the result code and the owned purchases
	 */
	public void queryPurchases(final PurchaseCallback purchaseCallback) {
		// The Runnable runs directly on the calling thread, and the client's queryPurchases
		// answers synchronously, so the callback fires before this method returns.
		Runnable queryToExecute = new Runnable() {
			@Override
			public void run() {
				Purchase.PurchasesResult purchasesResult = PurchaseManager.this.billingClient.queryPurchases("inapp");
				purchaseCallback.onPurchasesResult(purchasesResult.getResponseCode(), purchasesResult.getPurchasesList());
			}
		};
		queryToExecute.run();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}

	/**
	 * Receives the response code and the owned purchases list from queryPurchases.
	 */
	public interface PurchaseCallback {
		void onPurchasesResult(int resultCode, List<Purchase> purchases);
	}

	/**
	 * success is false on any inventory failure; the products list is passed back either way and
	 * is filled only on success.
	 */
	public interface InventoryCallback {
		void onResult(boolean success, List<Product> products);
	}
}
