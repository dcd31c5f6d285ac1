/*
 * Splash screen that prepares the bundled ringtone database and refreshes purchase flags before
 * opening MainActivity. onCreate checks Play services, starts RegistrationIntentService, resets
 * the databaseOpen counter and runs CopyDatabase. CopyDatabase copies the asset database over the
 * app database when the stored update_time differs, then starts GetRingtoneTask. That task's
 * ringtoneProcessFinished callback binds the billing service. Once connected, InnAppPurchaseTask
 * marks every owned product as purchased and then opens MainActivity. Every database user
 * increments databaseOpen after open() and closes only when the count is one.
 */
package com.dralania.ringtoneremix;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements GetRingtoneResult {
    private static final String TAG = "SplashActivity";
    /**
     * Preferences named "RingtoneRemixPres" that hold the databaseOpen counter and the update_time
     * stamp.
     */
    SharedPreferences sharedPreferences;
    /**
     * Shared adapter, opened and closed around each use under the databaseOpen counter.
     */
    DatabaseAdapter db;
    /**
     * Registered for REGISTRATION_COMPLETE only between onResume and onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code given to getErrorDialog so the resolution result can be told apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set in onServiceConnected and cleared on disconnect; InnAppPurchaseTask starts only after it
     * is set.
     */
    IInAppBillingService mService;
    /**
     * True only when bindService succeeded; onDestroy unbinds only then, because unbinding a
     * connection that was never bound throws.
     */
    boolean billingBound;
    /**
     * Refilled in InnAppPurchaseTask.onPreExecute from getNotPurchasedRingtone.
     */
    List<RingtoneInfoClass> ringtoneList = new ArrayList<>();

    /**
     * Returns true only when Play services are ready. A user-fixable problem shows the system
     * dialog, and any other problem finishes the activity. In both failure cases registration is
     * skipped, but onCreate still goes on to the database copy.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
            }
        };
        if (checkPlayServices()) {
            // Start the registration service.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
        // The counter lives in persistent preferences, so it is reset to 0 at launch; a count left
        // from an earlier run would otherwise stop the database from ever closing.
        sharedPreferences = getSharedPreferences("RingtoneRemixPres", MODE_PRIVATE);
        sharedPreferences.edit().putInt("databaseOpen", 0).apply();
        db = new DatabaseAdapter(this);
        // Runs on the thread pool instead of the default serial executor, so it does not queue
        // behind other AsyncTasks.
        new CopyDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // An OK button with a null listener just closes the dialog.
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Connection for the bind made in ringtoneProcessFinished. Connecting is what starts the
     * purchase refresh, and so the move to MainActivity.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            new InnAppPurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    };

    /**
     * onPreExecute reads unpurchased rows on the main thread, doInBackground marks owned products
     * purchased, and onPostExecute opens MainActivity.
     */
    private class InnAppPurchaseTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ringtoneList.clear();
            ringtoneList.addAll(getNotPurchasedRingtone());

        }

        @Override
        protected String doInBackground(String... params) {
            String finalResponse = null;
            try {
                // Asks the billing service for this package's owned in-app items. Only
                // RESPONSE_CODE 0 is handled; any other code leaves finalResponse null.
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    // open() raises the counter, and the branch below closes only if this task is
                    // the sole user. For example, 0 becomes 1 after open, so the database is
                    // closed and the count reset to 0. If another user had raised it to 2, it
                    // drops to 1 and stays open.
                    db.open();
                    sharedPreferences.edit().putInt("databaseOpen", sharedPreferences.getInt("databaseOpen", 0) + 1).apply();
                    // Each entry is a JSON purchase record whose productId is the SKU marked
                    // purchased. Entries without productId are skipped, and a malformed entry
                    // throws JSONException, which ends the loop.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        JSONObject jsonObject = new JSONObject(purchaseDataList.get(i));
                        if (jsonObject.has("productId")) {
                            String sku = jsonObject.getString("productId");
                            showLog("s: " + sku);
                            db.updateRingtonePurchase(sku);
                        }
                    }
                    if (sharedPreferences.getInt("databaseOpen", 0) == 1) {
                        db.close();
                        sharedPreferences.edit().putInt("databaseOpen", 0).apply();
                    } else if (sharedPreferences.getInt("databaseOpen", 0) > 1) {
                        sharedPreferences.edit().putInt("databaseOpen", sharedPreferences.getInt("databaseOpen", 0) - 1).apply();
                    }
                    finalResponse = purchaseDataList.toString();
                }
            } catch (RemoteException | JSONException e) {
                e.printStackTrace();
                finalResponse = e.getMessage();
            } finally {
                if (db != null) {
                    if (sharedPreferences.getInt("databaseOpen", 0) == 1) {
                        db.close();
                        sharedPreferences.edit().putInt("databaseOpen", 0).apply();
                    } else if (sharedPreferences.getInt("databaseOpen", 0) > 1) {
                        sharedPreferences.edit().putInt("databaseOpen", sharedPreferences.getInt("databaseOpen", 0) - 1).apply();
                    }
                }
            }
            // The purchase list's string form, an exception message or null; onPostExecute only
            // logs it.
            return finalResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            showLog("onPostExecute: " + s);
            // MainActivity starts whatever the outcome, and finish() removes the splash from the
            // back stack.
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingBound) {
            unbindService(mServiceConn);
        }
    }


    /**
     * Copies each row of the adapter's not-purchased query into a RingtoneInfoClass under the same
     * open, increment and close-on-one rule. is_purchased is parsed from text, so only "true" in
     * any letter case gives true; "1" gives false.
     */
    public List<RingtoneInfoClass> getNotPurchasedRingtone() {
        List<RingtoneInfoClass> dataList = new ArrayList<>();
        dataList.clear();
        db.open();
        sharedPreferences.edit().putInt("databaseOpen", sharedPreferences.getInt("databaseOpen", 0) + 1).apply();
        RingtoneInfoClass mRingtoneInfoClass;

        Cursor c_ringtone = db.getNotPurchasedRingtone();
        while (c_ringtone != null && c_ringtone.moveToNext()) {
            mRingtoneInfoClass = new RingtoneInfoClass();
            mRingtoneInfoClass.id = c_ringtone.getString(c_ringtone.getColumnIndex("id"));
            mRingtoneInfoClass.price = c_ringtone.getString(c_ringtone.getColumnIndex("price"));
            mRingtoneInfoClass.isFree = c_ringtone.getString(c_ringtone.getColumnIndex("isFree"));
            mRingtoneInfoClass.playid = c_ringtone.getString(c_ringtone.getColumnIndex("playid"));
            mRingtoneInfoClass.active = c_ringtone.getString(c_ringtone.getColumnIndex("active"));
            mRingtoneInfoClass.is_purchased = Boolean.parseBoolean(c_ringtone.getString(c_ringtone.getColumnIndex("is_purchased")));
            dataList.add(mRingtoneInfoClass);
        }

        showLog("dataList: " + dataList.size());
        // The cursor is closed before the database connection it reads from.
        if (c_ringtone != null) {
            c_ringtone.close();
        }
        if (sharedPreferences.getInt("databaseOpen", 0) == 1) {
            db.close();
            sharedPreferences.edit().putInt("databaseOpen", 0).apply();
        } else if (sharedPreferences.getInt("databaseOpen", 0) > 1) {
            sharedPreferences.edit().putInt("databaseOpen", sharedPreferences.getInt("databaseOpen", 0) - 1).apply();
        }
        return dataList;
    }

    private void showLog(String message) {
        Log.v(TAG, message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver listens only while the activity
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        // copyAppDb only logs; the catch covers its declared IOException.
        try {
            copyAppDb();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void copyAppDb() throws IOException {
        showLog("copyAppDb");
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void ringtoneProcessFinished(boolean hasValue) {
        showLog("GetRingtoneTask Finished");
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        billingBound = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Overwrites the app's database file with the asset RingtoneRemix.sqlite. Returns true only if
     * the whole copy finished without IOException, and closes db afterwards under the counter
     * rule.
     */
    private boolean copyDatabase() {
        boolean copied = false;
        db.open();
        sharedPreferences.edit().putInt("databaseOpen", sharedPreferences.getInt("databaseOpen", 0) + 1).apply();
        try {
            InputStream databaseInput = getAssets().open("RingtoneRemix.sqlite");
            String databasePath = getDatabasePath("RingtoneRemix.sqlite").getAbsolutePath();
            OutputStream databaseOutput = new FileOutputStream(databasePath);
            showLog("Database copied");
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. A 2500-byte asset is written
            // as 1024, 1024 and 452 bytes.
            while ((length = databaseInput.read(buffer)) > 0) {
                databaseOutput.write(buffer, 0, length);
            }
            databaseInput.close();

            databaseOutput.flush();
            databaseOutput.close();
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (sharedPreferences.getInt("databaseOpen", 0) == 1) {
            db.close();
            sharedPreferences.edit().putInt("databaseOpen", 0).apply();
        } else if (sharedPreferences.getInt("databaseOpen", 0) > 1) {
            sharedPreferences.edit().putInt("databaseOpen", sharedPreferences.getInt("databaseOpen", 0) - 1).apply();
        }
        return copied;
    }

    class CopyDatabase extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Saved after a successful copy. While the stored update_time equals this constant,
            // later launches skip the copy, so changing it forces one new copy.
            long update_time = 20160807;
            if (sharedPreferences.getLong("update_time", 0) != update_time) {
                showLog("CopyDatabase");
                boolean copied = copyDatabase();
                // clear() wipes every key, including databaseOpen, before update_time is saved.
                // commit() is synchronous, so the clear finishes before the apply that follows.
                // After a failed copy, update_time stays absent and the copy is retried on the
                // next launch.
                sharedPreferences.edit().clear().commit();
                if (copied) {
                    sharedPreferences.edit().putLong("update_time", update_time).apply();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            showLog("Sync With Server");
            GetRingtoneTask getRingtoneTask = new GetRingtoneTask(getApplicationContext());
            // The activity registers as the task's result listener, which leads to
            // ringtoneProcessFinished.
            getRingtoneTask.getRingtoneResult = SplashActivity.this;
            getRingtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
