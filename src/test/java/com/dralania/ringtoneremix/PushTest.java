/*
 * Tests push handling and token registration under Robolectric. A data message handed to
 * MyGcmListenerService must store the ringtone and refresh MainActivity's list through the
 * "pending_notification" broadcast. It must update the launcher badge when a home app exists, and
 * post a notification that opens the ringtone's page, or MainActivity when no ringtone is sent. A
 * token refresh must start RegistrationIntentService, whose run posts the token to the local
 * server and records the outcome.
 */
package com.dralania.ringtoneremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import example.api.ApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The notification that the pushed data posts. */
    static Notification push(Bundle data) {
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications posted earlier are subtracted, so only this push's notification remains;
        // get(0) fails if the push posted none.
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        // Each call sets up a fresh service instance and hands it the message directly.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("/topics/ringtones", data);
        // Runs work posted to the main looper before the notifications and broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = new ArrayList<>(shadowOf(notifications).getAllNotifications());
        posted.removeAll(before);
        return posted.get(0);
    }

    static List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        // Every broadcast the app has sent so far, in sending order, reduced to its action.
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void pushedRingtoneIsStoredListedBadgedAndOpensItsPage() throws Exception {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        // The second test, which has no home app, expects no badge broadcast, so registering one
        // here is what lets the badge go out.
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        // Resumed, so its receiver is registered when the push sends "pending_notification".
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Bundle data = new Bundle();
        data.putString("message", "A new ringtone: Sunrise");
        for (String field : Arrays.asList("ringtoneTitle", "subTitle", "audioImageFile", "ringtoneCode", "audioFileName",
                "catId", "playid", "price", "duration", "createdAt", "updatedAt", "ringtoneor")) {
            // The trailing space in "Sunrise " must be gone both in the list and on the player
            // page.
            data.putString(field, field.equals("ringtoneTitle") ? "Sunrise " : "x");
        }
        data.putString("id", "7");
        // These four values make the ringtone free and put it in getRingtoneList's result.
        data.putString("isFree", "1");
        data.putString("active", "1");
        data.putString("is_deleted", "0");
        Notification notification = push(data);

        assertEquals(Arrays.asList("Sunrise"), SyncTest.titles(main));
        // The list refresh broadcast must come before the badge update.
        assertEquals(Arrays.asList("pending_notification", "android.intent.action.BADGE_COUNT_UPDATE"), broadcastActions());
        Intent badge = shadowOf(Host.app()).getBroadcastIntents().get(1);
        // A badge count of 1 for the one pushed ringtone, naming SplashActivity as the class to
        // badge.
        assertEquals(1, badge.getIntExtra("badge_count", 0));
        assertEquals(SplashActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertEquals("A new ringtone: Sunrise", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());

        // getSavedIntent gives the intent wrapped in the PendingIntent, which then starts
        // PlayerActivity as a tap on the notification would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        assertEquals("Sunrise", ((TextView) player.findViewById(R.id.ringtone_title)).getText().toString());

        // a second push, a moment later (notification ids come from the clock), opens its own ringtone
        Thread.sleep(2);
        // Only the id changes, so the second notification must differ from the first in its target
        // alone.
        data.putString("id", "8");
        assertEquals("8", shadowOf(push(data).contentIntent).getSavedIntent().getStringExtra("targetRingtoneId"));
    }

    @Test
    public void pushWithoutRingtoneOpensMainAndSkipsTheBadgeWithoutLauncher() {
        Bundle data = new Bundle();
        data.putString("message", "News");
        Notification notification = push(data);

        assertEquals(Arrays.asList("pending_notification"), broadcastActions());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void tokenRefreshRegistersTheTokenWithTheServer() throws Exception {
        ApiServer server = Host.startServer(temp.newFile("data.json"));
        List<Intent> completed = new ArrayList<>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));

        // onTokenRefresh is checked only for starting the service; the intent it started is then
        // handled directly.
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        Intent start = shadowOf(Host.app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        RegistrationIntentService registration = Robolectric.buildService(RegistrationIntentService.class, start).create().get();
        // Called on the test thread instead of the IntentService worker, so the run has finished
        // when the next line executes.
        registration.onHandleIntent(start);
        // LocalBroadcastManager delivers through the main looper, so idling is needed before the
        // completion list is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected token is fetched the same way the service fetches it, so the test does not
        // depend on the token's value.
        assertEquals(Arrays.asList(InstanceID.getInstance(Host.app()).getToken(
                Host.app().getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null)),
                server.tokens);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app())
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        assertEquals(1, completed.size());

        server.stop();
        // Same intent with the server stopped: the connection fails with an IOException, and the
        // catch records false.
        registration.onHandleIntent(start);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.app())
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
        assertEquals(2, completed.size());
    }
}
