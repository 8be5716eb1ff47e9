/*
 * Stand-in for GcmListenerService of Google Play services' GCM client, which no registry serves
 * here: only what the app calls. Started with a com.google.android.c2dm.intent.RECEIVE intent, as
 * the real service is for each incoming message, it hands the sender ("from") and the message's
 * data to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			Bundle data = intent.getExtras();
			onMessageReceived(data.getString("from"), data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
