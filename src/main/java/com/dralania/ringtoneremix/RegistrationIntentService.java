/*
 * Fetches this device's messaging token on the IntentService worker thread and posts it to the
 * server's registerToken endpoint. Success or failure is stored under SENT_TOKEN_TO_SERVER in the
 * default shared preferences. A local REGISTRATION_COMPLETE broadcast follows in both cases, so
 * listeners can then read that flag.
 */
package com.dralania.ringtoneremix;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // getToken and the HTTP call block, which is acceptable because onHandleIntent runs off
        // the main thread. A non-200 answer from sendRegistrationToServer is thrown as an
        // IOException and lands in the same catch.
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sendRegistrationToServer(token);
            // The flag becomes true only after the server has answered 200.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (IOException e) {
            Log.d(TAG, "Failed to register the token", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST with the body "token=" followed by the
     * URL-encoded token. Any status other than 200 becomes an IOException, and the finally block
     * disconnects in every case.
     */
    private void sendRegistrationToServer(String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(NameClass.serverUrl(this)
                + "/v3/api/cms/registerToken").openConnection();
        try {
            connection.setDoOutput(true);
            OutputStream body = connection.getOutputStream();
            body.write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8"));
            body.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Token registration answered " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }
}
