// Stand-in for Google Play in-app billing: setup succeeds, nothing is owned, and the store refuses every purchase.
package com.dalvivo.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers through the listeners on the main thread, as the Play service would. Whether a purchase
 * goes through is up to the store; the one here refuses, so a purchase flow ends cancelled.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
			+ "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

	/**
	 * The store that takes the payment: answers the purchase of a sku, or null when it is not paid.
	 */
	public interface Store {
		Purchase buy(String sku);
	}

	/**
	 * This device pays for nothing.
	 */
	public static Store store = new Store() {
		@Override
		public Purchase buy(String sku) {
			return null;
		}
	};

	/** Purchases the store has made, which the inventory lists. */
	private static final List<Purchase> owned = new ArrayList<Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnQueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private boolean mSetupDone;
	private boolean mDisposed;

	/**
	 * The public key would check the store's signatures; the stand-in store signs nothing.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				mSetupDone = true;
				logDebug("Billing set up.");
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		post(new Runnable() {
			public void run() {
				Inventory inventory;
				synchronized (owned) {
					inventory = new Inventory(new ArrayList<Purchase>(owned));
				}
				logDebug("Inventory: " + inventory.getAllPurchases().size() + " purchases.");
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/**
	 * The stand-in store answers without a screen of its own, so no activity result comes back for
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		checkSetupDone("launchPurchaseFlow");
		post(new Runnable() {
			public void run() {
				synchronized (owned) {
					for (Purchase purchase : owned) {
						if (purchase.getSku().equals(sku)) {
							listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Unable to buy item"), null);
							return;
						}
					}
				}
				Purchase purchase = store.buy(sku);
				if (purchase == null) {
					logDebug("Purchase of " + sku + " not paid.");
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
				} else {
					synchronized (owned) {
						owned.add(purchase);
					}
					logDebug("Purchase successful: " + purchase);
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
	}

	public static String getResponseDesc(int code) {
		if (code >= 0 && code < RESPONSE_DESC.length) {
			return RESPONSE_DESC[code];
		}
		if (code == IABHELPER_USER_CANCELLED) {
			return code + ":User cancelled";
		}
		return code + ":Unknown";
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * A disposed helper answers nothing more.
	 */
	private void post(final Runnable answer) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					answer.run();
				}
			}
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
