package com.dralania.ringtoneremix;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "RingtoneRemixInstanceIDLS";
    /**
     * Called if InstanceID token is updated; starts the registration service
     * to retrieve the new token.
     */
    @Override
    public void onTokenRefresh() {

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
