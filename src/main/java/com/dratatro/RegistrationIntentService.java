package com.dratatro;

import android.app.IntentService;
import android.content.Intent;

import com.dratatro.helpers.repo.StateData;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers the device for push messages and stores its token. When registration is refused,
 * the no_google_account broadcast lets MainActivity tell the user.
 */
public class RegistrationIntentService
    extends IntentService
{
    public RegistrationIntentService() {
        super( "RegistrationIntentService" );
    }

    @Override protected void onHandleIntent( Intent intent ) {
        try {
            String token = InstanceID.getInstance( this ).getToken(
                getString( R.string.gcm_sender_id ), "GCM"
            );
            StateData.storeDeviceToken( this, token );
        }
        catch( IOException e ) {
            sendBroadcast( new Intent( getString( R.string.no_google_account ) ) );
        }
    }
}
