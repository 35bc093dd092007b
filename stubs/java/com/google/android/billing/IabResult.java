// Stand-in for the billing library (stubs/, not the real one): it answers unpaid.
package com.google.android.billing;

public class IabResult {
	private final boolean success;

	/**
	 * Takes a plain flag, unlike the real response-code constructor.
	 */
	public IabResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}
}
