/*
 * Stand-in for InstanceID of Google Play services' GCM client, which no registry serves here:
 * only what the app calls. It hands out a fresh token, and refuses, as the real service does, on a
 * device that holds no Google account.
 */
package com.google.android.gms.iid;

import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		if (AccountManager.get(context).getAccountsByType("com.google").length == 0) {
			throw new IOException("AUTHENTICATION_FAILED");
		}
		return UUID.randomUUID().toString();
	}
}
