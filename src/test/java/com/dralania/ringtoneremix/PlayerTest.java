/*
 * Drives PlayerActivity end to end under Robolectric against a local API server. Before each test,
 * the catalogue is synced from the server's data, media playback reports a one-second length,
 * write-settings access is granted, and a recording media-store provider is installed. The tests
 * tap "Set as" and wait on the main looper until the download ends in the set-as dialog or a
 * toast. They then check the system defaults, media-store entries, contact updates, the permission
 * prompt, and the paid, unknown and offline cases.
 */
package com.dralania.ringtoneremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import example.api.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Started on a temporary copy of the data, so the tests never change the file under stubs;
     * stopped after every test.
     */
    ApiServer server;
    PhoneMediaStore media;

    @Before
    public void syncCatalogue() throws Exception {
        // Also points the app's serverUrl setting at this server, so the sync and downloads reach
        // it.
        server = Host.startServer(temp.newFile("data.json"));
        boolean[] synced = {false};
        GetRingtoneTask sync = new GetRingtoneTask(Host.app());
        // The wait below ends only once the sync reports true. A sync that reports false leaves
        // waitUntil to time out after 10 seconds.
        sync.getRingtoneResult = hasValue -> synced[0] = hasValue;
        sync.execute();
        Host.waitUntil(() -> synced[0]);
        // the phone's media player reads a second of audio from a downloaded file
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Granted by default; only the permission test revokes it.
        canWriteSettings(true);
        // Registered under MediaStore.AUTHORITY, so the download's inserts and deletes reach
        // PhoneMediaStore.
        media = Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Whether the user let the app write system settings. */
    static void canWriteSettings(boolean granted) {
        // Allowed maps to MODE_ALLOWED and refused maps to MODE_ERRORED, both for this app's uid
        // and package.
        shadowOf((AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), Host.app().getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static PlayerActivity open(String id) {
        // setup() runs the whole start-up lifecycle, with the same extra that MainActivity passes.
        return Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("targetRingtoneId", id)).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps "Set as" and waits for the download to end in the set-as dialog (returned) or a toast (null). */
    static Dialog tapSetAs(PlayerActivity player) throws Exception {
        // Recording the latest dialog and the toast count before the tap lets the wait tell a new
        // result from an earlier one. This matters when one test taps several times.
        Dialog before = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        player.findViewById(R.id.set_as_button).performClick();
        // waitUntil idles the main looper between checks, so the download's result callback can
        // reach the activity.
        Host.waitUntil(() -> setAsDialog(before) != null || ShadowToast.shownToastCount() > toasts);
        return setAsDialog(before);
    }

    static Dialog setAsDialog(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dialog counts only if it is newer than before and has the default-ringtone row, which
        // marks the set-as dialog's layout.
        return latest != before && latest.findViewById(R.id.default_ringtone_lay) != null ? latest : null;
    }

    /** The phone's media store, as far as a download uses it (Robolectric's own refuses a delete that finds nothing). */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * Inserted values in order. A row's Uri id is its 1-based position, and a delete nulls the
         * slot instead of removing it, so later ids stay stable. Example: three inserts give ids
         * 1, 2 and 3, and deleting the first two leaves [null, null, values].
         */
        final List<ContentValues> audio = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            audio.add(values);
            // The size is read after the add, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, audio.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Fails the test if the download deletes by anything other than the file-path column.
            assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
            int deleted = 0;
            for (int i = 0; i < audio.size(); i++) {
                // Skips nulled slots and clears every entry whose path matches.
                if (audio.get(i) != null && selectionArgs[0].equals(audio.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    audio.set(i, null);
                    deleted++;
                }
            }
            return deleted;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Downloads ringtone 1 three times, once per dialog row. Each run inserts a new media entry,
     * so the default set on the n-th pass must point at media id n; for example, the alarm on the
     * third pass expects id 3.
     */
    @Test
    public void freeRingtoneIsDownloadedAndSetAsEachDefault() throws Exception {
        PlayerActivity player = open("1");
        assertEquals("Morning Bell", text(player.getWindow().getDecorView(), R.id.ringtone_title));

        // The three arrays run in step: the dialog row tapped, the RingtoneManager type it must
        // set, and the word expected in the "Set as ..." toast.
        int[] rows = {R.id.default_ringtone_lay, R.id.notification_tone_lay, R.id.alarm_tone_lay};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] reported = {"default_tone", "notification", "alarm"};
        for (int i = 0; i < rows.length; i++) {
            Dialog setAs = tapSetAs(player);
            setAs.findViewById(rows[i]).performClick();
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(player, types[i]));
            assertEquals("Set as " + reported[i], ShadowToast.getTextOfLatestToast());
        }
        // each download replaced the media entry of the one before
        assertEquals(Arrays.asList(null, null), media.audio.subList(0, 2));
        ContentValues entry = media.audio.get(2);
        // The file name joins the id, the artist text and the title with underscores, and keeps
        // the space inside the title.
        File file = new File(MainActivity.ringtoneFilePath + "1_Dralania_Morning Bell.mp3");
        assertEquals(file.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Dralania", entry.getAsString(MediaStore.Audio.Media.ARTIST));
        // The 1000 ms comes from the media info provider set in syncCatalogue.
        assertEquals(Long.valueOf(1000), entry.getAsLong(MediaStore.Audio.Media.DURATION));
        // The saved file must match the server's audio byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/morning_bell.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    /**
     * Two contacts are offered; tapping position 1 picks the second, so its _ID 9 must be the
     * selection argument of the last update.
     */
    @Test
    public void contactRingtoneIsSetOnTheChosenContact() throws Exception {
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE));
        contacts.setResults(new Object[][]{{7L, "Ada", null}, {9L, "Bob", null}});
        // Queries on Contacts.CONTENT_URI get this prepared cursor.
        shadowOf(Host.app().getContentResolver()).setCursor(Contacts.CONTENT_URI, contacts);

        tapSetAs(open("1")).findViewById(R.id.contact_ringtone_lay).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_contact);
        assertEquals("Bob", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);

        List<ShadowContentResolver.UpdateStatement> updates =
                shadowOf(Host.app().getContentResolver()).getUpdateStatements();
        ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
        assertEquals(Contacts.CONTENT_URI, update.getUri());
        assertArrayEquals(new String[]{"9"}, update.getSelectionArgs());
        // The contact receives media id 1, the only insert in this test.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1).toString(),
                update.getContentValues().getAsString(Contacts.CUSTOM_RINGTONE));
    }

    /** The phone's RingtoneManager, which refuses a default tone to an app that may not write settings. */
    @Implements(RingtoneManager.class)
    public static class PhoneRingtoneManager {
        @Implementation
        protected static void setActualDefaultRingtoneUri(Context context, int type, Uri uri) {
            if (!Settings.System.canWrite(context)) {
                throw new SecurityException("WRITE_SETTINGS");
            }
        }
    }

    /**
     * With write-settings revoked, the prompt's positive button must open the system settings
     * screen for this package. Choosing a default anyway must show only a toast while the set-as
     * dialog stays open.
     */
    @Test
    @Config(shadows = PhoneRingtoneManager.class)
    public void withoutWriteSettingsTheDialogAsksForIt() throws Exception {
        canWriteSettings(false);
        PlayerActivity player = open("1");
        Dialog setAs = tapSetAs(player);

        // The first AlertDialog among all dialogs shown is taken as the permission prompt.
        AlertDialog ask = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(shown -> shown instanceof AlertDialog).findFirst().get();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.dralania.ringtoneremix", settings.getDataString());

        // the user tapped "NO" and a default tone anyway
        setAs.findViewById(R.id.default_ringtone_lay).performClick();
        // The toast is compared as exact text, leading '#' included.
        assertEquals("#Ringtone App does not have necessary permission to change your device ringtone settings",
                ShadowToast.getTextOfLatestToast());
        assertTrue(setAs.isShowing());
    }

    /**
     * Ringtone 2 in the server data is paid and unbought, so only its price shows. Id 99 has no
     * row, so the page shows the not-found title.
     */
    @Test
    public void paidRingtoneOffersNoDownloadAndAnUnknownIdIsNotFound() {
        PlayerActivity paid = open("2");
        assertEquals("Night Drive", text(paid.getWindow().getDecorView(), R.id.ringtone_title));
        assertEquals("Price: $0.99", text(paid.getWindow().getDecorView(), R.id.ringtone_price));
        assertEquals(View.GONE, paid.findViewById(R.id.set_as_button).getVisibility());

        PlayerActivity unknown = open("99");
        assertEquals("Ringtone not found", text(unknown.getWindow().getDecorView(), R.id.ringtone_title));
        assertEquals(View.GONE, unknown.findViewById(R.id.set_as_button).getVisibility());
    }

    @Test
    public void withTheServerDownNothingIsSet() throws Exception {
        // Stopping the server before the tap makes the download fail.
        server.stop();
        PlayerActivity player = open("1");

        // Null means the wait ended on a toast, not on the set-as dialog.
        assertNull(tapSetAs(player));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // Nothing was set, so the ringtone default has no Uri at all.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_RINGTONE));
    }
}
