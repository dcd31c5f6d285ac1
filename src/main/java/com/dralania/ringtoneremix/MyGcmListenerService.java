/*
 * Handles incoming GCM messages. When the payload has an "id", it builds a RingtoneInfoClass from
 * the bundle, inserts or updates it in the database, and records the id as the notification's
 * target. Otherwise the target is reset to the "-1" sentinel. It then sends a
 * "pending_notification" broadcast and posts a notification. The targetRingtoneId field carries
 * the choice from onMessageReceived to sendNotification, so it must be set before sendNotification
 * runs. Tapping the notification opens PlayerActivity with that id, or MainActivity for the
 * sentinel.
 */
package com.dralania.ringtoneremix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.github.arturogutierrez.Badges;
import com.github.arturogutierrez.BadgesNotSupportedException;
import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService
{

    private static final String TAG = "MyGcmListenerService";
    /**
     * Shared between onMessageReceived and sendNotification, and set again for every message. "-1"
     * means no specific ringtone.
     */
    String targetRingtoneId = "-1";
    String message;
    String isOfferSent;
    String id;
    String Offer;
    String Offer_msg;
    String Offer_value;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        message = data.getString("message");

        // The "id" key alone selects the ringtone branch. Bundle.getString returns null for a
        // missing key, so any other listed key that is absent makes trim() throw.
        if (data.getString("id") != null)
        {
            DatabaseAdapter db = new DatabaseAdapter(getApplicationContext());

            db.open();
            RingtoneInfoClass mRingtoneInfoClass = new RingtoneInfoClass();

            mRingtoneInfoClass.id = data.getString("id").trim();
            mRingtoneInfoClass.ringtoneTitle = data.getString("ringtoneTitle").trim();
            mRingtoneInfoClass.subTitle = data.getString("subTitle").trim();
            mRingtoneInfoClass.audioImageFile = data.getString("audioImageFile").trim();
            mRingtoneInfoClass.ringtoneCode = data.getString("ringtoneCode").trim();
            mRingtoneInfoClass.audioFileName = data.getString("audioFileName").trim();
            mRingtoneInfoClass.catId = data.getString("catId").trim();
            mRingtoneInfoClass.isFree = data.getString("isFree").trim();
            mRingtoneInfoClass.playid = data.getString("playid").trim();
            mRingtoneInfoClass.price = data.getString("price").trim();
            mRingtoneInfoClass.duration = data.getString("duration").trim();
            mRingtoneInfoClass.active = data.getString("active").trim();
            mRingtoneInfoClass.createdAt = data.getString("createdAt").trim();
            mRingtoneInfoClass.updatedAt = data.getString("updatedAt").trim();
            mRingtoneInfoClass.is_deleted = data.getString("is_deleted").trim();
            mRingtoneInfoClass.ringtoneor = data.getString("ringtoneor").trim();

            showLog("mRingtoneInfoClass.ringtoneTitle: " + mRingtoneInfoClass.id);

            db.insertOrUpdateRingtone(mRingtoneInfoClass);

            // The database is opened and closed around this single upsert.
            db.close();

            targetRingtoneId = data.getString("id");
        }
        else
        {
            targetRingtoneId = "-1";
        }

        // Sent for every message, with or without an id, before the notification is posted.
        Intent notificationIntent = new Intent("pending_notification");
        sendBroadcast(notificationIntent);

        Log.d(TAG, "Data: " + data);
        Log.d(TAG, "Message: "+message);
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        sendNotification(message);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     */
    private void sendNotification(String message) {
        // Casting the current millisecond time to int keeps its low 32 bits, which may be
        // negative. Successive messages get different ids, so they do not replace each other. The
        // same value is the player PendingIntent's request code.
        int notificationId = (int)System.currentTimeMillis();
        PendingIntent pendingIntent;

        try
        {
            // Sets the launcher badge to 1 on each message rather than adding to it. Launchers
            // without badge support are only logged.
            Badges.setBadge(getApplicationContext(), 1);
        }
        catch (BadgesNotSupportedException badgesNotSupportedException)
        {
            Log.d(TAG, badgesNotSupportedException.getMessage());
        }

        if (targetRingtoneId.equalsIgnoreCase("-1"))
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 is shared by every notification that opens MainActivity.
            // FLAG_ONE_SHOT lets the intent be used once.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        else
        {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("targetRingtoneId", targetRingtoneId);
            // A distinct request code keeps each player notification's targetRingtoneId extra
            // apart. PendingIntents that differ only in extras and share a request code would
            // match each other.
            pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Ringtone Remix")
                .setContentIntent(pendingIntent)
                .setSound(soundUri)
                .setContentText(message)
                .setAutoCancel(true);

        Notification notification = notificationBuilder.build();
        // Adds the default vibration to the built notification alongside the explicit notification
        // sound.
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    private void showLog(String log)
    {
        Log.v(TAG, log);
    }
}
