// Stand-in for the billing library (stubs/, not the real one): it answers unpaid.
package com.google.android.billing;

public class SkuDetails {
	private final String json;

	public SkuDetails(String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}
}
