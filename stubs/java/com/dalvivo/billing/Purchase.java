// Stand-in for an in-app billing purchase: what a paying store answers; its text is the receipt the app sends.
package com.dalvivo.billing;

public class Purchase {
	private final String mSku;
	private final String mOrderId;
	private final String mToken;

	public Purchase(String sku, String orderId, String token) {
		mSku = sku;
		mOrderId = orderId;
		mToken = token;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "{\"orderId\":\"" + mOrderId + "\",\"productId\":\"" + mSku + "\",\"purchaseToken\":\"" + mToken + "\"}";
	}
}
