// Stand-in for the push-token service (stubs/, not the real one): it hands this install one
// random device token, the same on every call.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/**
	 * Never null, unlike the real call before registration.
	 */
	public String getToken() {
		return token;
	}
}
