// Stand-in for the billing library (stubs/, not the real one): it answers unpaid.
package com.google.android.billing;

public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
