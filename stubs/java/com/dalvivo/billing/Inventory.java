// Stand-in for the in-app billing inventory: the purchases the stand-in store has made (none unless a test pays).
package com.dalvivo.billing;

import java.util.List;

public class Inventory {
	private final List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases) {
		mPurchases = purchases;
	}

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
