package com.dratatro;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Hands each push message to MainActivity by the push_message broadcast, in the extra "message".
 */
public class PushListenerService
    extends GcmListenerService
{
    @Override public void onMessageReceived( String from, Bundle data ) {
        Intent intent = new Intent( getString( R.string.push_message ) );
        intent.putExtra( "message", data.getString( "message" ) );
        sendBroadcast( intent );
    }
}
