package com.dalvivo.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Acts as a container and life-cycle manager for the IabHelper class
 */
public class PurchaseActivity extends Activity {
	static final String TAG = "PurchaseActivity";
	private DalvivoIabHelper helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity has a saved state, so its helper stays null and no second purchase
		// flow starts.
		if (savedInstanceState == null) { // the first time
			String sku = getIntent().getExtras().getString("com.dalvivo.SKU");
			String boardId = getIntent().getExtras().getString("com.dalvivo.extra.BoardId");
			helper = DalvivoIabHelper.getInstance(this);
			helper.purchaseBoard(sku, boardId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// pass activity result to the IAB helper, to support in-app billing
		if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}
}
