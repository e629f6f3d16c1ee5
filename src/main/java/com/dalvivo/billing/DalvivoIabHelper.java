/*
 * Runs the in-app purchase of a board on top of IabHelper. getInstance builds a fresh helper with
 * debug logging on and binds it to the activity that will launch the purchase flow, show toasts
 * and be finished. purchaseBoard runs setup and then the purchase flow. On success or an
 * already-owned item it records the purchase for the current user, adds the board to the reading
 * list and opens BoardActivity. The purchase callback only fires once the host activity forwards
 * its result to handleActivityResult, as PurchaseActivity does.
 */
package com.dalvivo.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dalvivo.Dalvivo;
import com.dalvivo.model.Model;
import com.dalvivo.ui.BoardActivity;

public class DalvivoIabHelper extends IabHelper {
	static final String TAG = "DalvivoIabHelper";

	// (arbitrary) request code for the purchase flow
	static final int REQUEST_CODE = 10001;

	/**
	 * Set only by getInstance, so every helper built there has a non-null activity for the flow,
	 * toasts, BoardActivity launch and finish.
	 */
	private Activity purchaseActivity;

	/**
	 * Builds a new helper on every call rather than sharing one, so each caller owns its helper
	 * and must dispose it.
	 */
	public static DalvivoIabHelper getInstance(Activity activity) {
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		DalvivoIabHelper dalvivoIabHelper = new DalvivoIabHelper(activity, base64EncodedPublicKey);
		dalvivoIabHelper.purchaseActivity = activity;
		return dalvivoIabHelper;
	}

	/**
	 * Private so helpers come only from getInstance, which fills purchaseActivity before any
	 * purchase can start.
	 */
	private DalvivoIabHelper(Context context, String base64PublicKey) {
		super(context, base64PublicKey);
		enableDebugLogging(true);
	}

	/**
	 * Synchronizes purchased boards
	 */
	public static void syncPurchasedBoards(Activity activity) {
		final DalvivoIabHelper helper = getInstance(activity);
		// The helper is disposed on every path, after setup fails or after the inventory query
		// returns, so the billing connection is released either way.
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure()) {
					helper.dispose();
				} else {
					helper.queryInventoryAsync(new IabHelper.OnQueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							helper.dispose();
						}
					});
				}
			}
		});
	}

	public void purchaseBoard(final String sku, final String boardId) {
		startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// On setup failure no purchase flow starts; the user sees the result text and the
				// helper is disposed.
				if (result.isFailure()) {
					toast("Problem connecting to in-app billing services: " + result);
					dispose();
				} else {

					// REQUEST_CODE tags the flow so that handleActivityResult can match the result
					// the host activity passes back.
					launchPurchaseFlow(purchaseActivity, sku, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
						public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
							int resultCode = result.getResponse();
							switch (resultCode) {
							case -1005: // cancelled by the user
								toast("Purchase cancelled.");
								break;
							case 0: // OK
							case 7: // item already owned
								// Purchase may be null, so the receipt falls back to fixed text
								// instead of dereferencing it.
								final String receipt = purchase == null ? "no receipt" : purchase.toString();
								Dalvivo.getCurrentUser().completeBoardPurchase(boardId, receipt, new Model.Callback() {
									@Override
									public void onResult(int status) {
										// Only status 1 from the purchase record leads on to
										// adding the board to the reading list, so a failed record
										// never adds it.
										if (status == 1) {
											Dalvivo.getCurrentUser().addToReadingList(boardId, new Model.Callback() {
												@Override
												public void onResult(int status) {
													if (status == 1) {
														Log.v(TAG, "add to reading list successfully");
													} else {
														Log.e(TAG, "fail to add purchased board to reading list");
													}
												}

											});
											// resultCode is captured from the purchase result, so
											// an already-owned item gets its own message once
											// recording succeeds.
											if (resultCode == 7) {
												// Already owned on this account but may not be on
												// dalvivo
												toast("It looks like you already own this board! We've updated our records.");
											} else {
												toast("Purchase complete!");
											}
										} else {
											// Recording the purchase failed; Sync Accounts can fix it.
											toast("Error updating purchase records. This board may not be available on Dalvivo for iOS or web until you Sync Accounts");
										}
									}
								});

								// BoardActivity starts right away, before completeBoardPurchase
								// reports back; the extras carry the board id and mark that it
								// came from a purchase.
								Intent intent = new Intent(purchaseActivity, BoardActivity.class);
								intent.putExtra("com.dalvivo.extra.BoardId", boardId);
								intent.putExtra("com.dalvivo.FromPurchase", true);
								purchaseActivity.startActivity(intent);

								break;
							default:
								toast("Error purchasing: " + result);
							}
							// Runs after the switch for every response code, so cancel, error and
							// success all close the host activity.
							purchaseActivity.finish();
						}
					});
				}
			}
		});
	}

	/**
	 * Logs at debug level and shows a long toast on purchaseActivity.
	 */
	void toast(String message) {
		Log.d(DalvivoIabHelper.TAG, message);
		Toast.makeText(purchaseActivity, message, Toast.LENGTH_LONG).show();
	}
}
