// Stand-in for the billing library (stubs/, not the real one): it answers unpaid.
// Its inventory is always empty: no product details and no purchase.
package com.google.android.billing;

public class Inventory {
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public boolean hasPurchase(String sku) {
		return false;
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
