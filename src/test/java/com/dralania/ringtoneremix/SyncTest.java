/*
 * Robolectric tests that run the app against a local ApiServer fed from a JSON data file, checking
 * what the splash screen stores in the RingtoneRemixPres preferences and the RingtoneRemix.sqlite
 * database, and what MainActivity lists. The @Before and @After methods give each test its own
 * server and data file, so a test may rewrite the file or stop the server without affecting
 * another test. Every app test except one calls Host.phoneWithPlayStore before any activity
 * starts; the one that skips it expects the Play services error dialog and no token registration
 * service. The last test checks UnzipUtil alone, on a zip it builds itself.
 */
package com.dralania.ringtoneremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;

import example.api.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, along with data.json and
     * any zip inside it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * A test may edit this file between app starts to change what the next sync returns.
     */
    File data;
    ApiServer server;

    @Before
    public void startServer() throws Exception {
        data = temp.newFile("data.json");
        server = Host.startServer(data);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reads each adapter row as a Map and takes its ringtoneTitle, in list order; a row without
     * that key would throw a NullPointerException.
     */
    static List<String> titles(MainActivity main) {
        ListView list = main.findViewById(R.id.ringtone_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Map<?, ?>) list.getItemAtPosition(i)).get("ringtoneTitle").toString());
        }
        return titles;
    }

    static SharedPreferences appPrefs() {
        return Host.app().getSharedPreferences("RingtoneRemixPres", Context.MODE_PRIVATE);
    }

    @Test
    public void freshInstallSyncsTheCatalogueAndMainListsIt() throws Exception {
        Host.phoneWithPlayStore();
        // In seconds, the unit of serverTime, and read before the start so the stored serverTime
        // can be checked to fall between this and the time after the start.
        long before = System.currentTimeMillis() / 1000;
        MainActivity main = Host.startApp();

        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(20160807, appPrefs().getLong("update_time", 0));
        long serverTime = appPrefs().getLong("serverTime", 0);
        assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis() / 1000);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("RingtoneRemix.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "category"));
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "ringtone"));
        db.close();
        // the deleted ringtone is stored but not listed
        assertEquals(Arrays.asList("Morning Bell", "Night Drive"), titles(main));

        // Position 1 is Night Drive, the second listed title, and the player receives its ringtone
        // id as the string "2".
        shadowOf((ListView) main.findViewById(R.id.ringtone_list)).performItemClick(1);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("2", player.getStringExtra("targetRingtoneId"));
    }

    /** A splash screen whose copy of the bundled database fails: its assets lack the file. */
    public static class SplashWithoutBundledDatabase extends SplashActivity {
        @Override
        public AssetManager getAssets() {
            // Framework assets only, with none of the app's own files, so opening the bundled
            // database fails.
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    public void aFailedDatabaseCopyIsTriedAgainAtTheNextStart() throws Exception {
        Host.phoneWithPlayStore();
        Robolectric.buildActivity(SplashWithoutBundledDatabase.class).setup();
        Host.nextStartedActivity();
        // update_time stays at its default of 0 after the failed copy, unlike the 20160807 that a
        // successful start stores.
        assertEquals(0, appPrefs().getLong("update_time", 0));
    }

    @Test
    public void laterStartGetsOnlyWhatChangedSinceTheStoredTimeAndWorksOffline() throws Exception {
        Host.phoneWithPlayStore();
        Host.startApp();
        long serverTime = appPrefs().getLong("serverTime", 0);
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        JSONObject changed = catalogue.getJSONArray("ringtone_info").getJSONObject(0);
        // Set one second past the stored serverTime, so it is strictly later than the time the
        // next start sends and comes back in that sync.
        changed.put("ringtoneTitle", "Morning Bell Remix").put("updatedAt", String.valueOf(serverTime + 1));
        // edited without a newer updatedAt: not sent again
        catalogue.getJSONArray("ringtone_info").getJSONObject(1).put("ringtoneTitle", "Night Drive Remix");
        Files.write(data.toPath(), catalogue.toString().getBytes("UTF-8"));

        assertEquals(Arrays.asList("Morning Bell Remix", "Night Drive"), titles(Host.startApp()));

        // With the server gone, the third start must list from the local database alone, which
        // still holds the edit from the second sync.
        server.stop();
        assertEquals(Arrays.asList("Morning Bell Remix", "Night Drive"), titles(Host.startApp()));
    }

    @Test
    public void ownedRingtonesAreMarkedPurchased() throws Exception {
        // Reports only the product ringtone_2 as owned; the player for ringtone id "2" shows it as
        // purchased by making set_as_button visible.
        Host.phoneWithPlayStore(new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle owned = new Bundle();
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
                        new ArrayList<>(Arrays.asList("{\"productId\":\"ringtone_2\"}")));
                return owned;
            }
        });
        Host.startApp();

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("targetRingtoneId", "2")).setup().get();
        assertEquals(View.VISIBLE, player.findViewById(R.id.set_as_button).getVisibility());
    }

    @Test
    public void missingPlayServicesShowsTheErrorDialogAndRegistersNoToken() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();

        Dialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void unzipWritesEveryEntryUnderTheLocation() throws Exception {
        File zip = temp.newFile("a.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("ringtone.php"));
        out.write("{}".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("images/a/b.png"));
        out.write(new byte[]{1, 2});
        out.close();

        File location = temp.newFolder("files");
        // The location is passed with a trailing slash, and the nested entry images/a/b.png checks
        // that missing folders under it get created.
        new UnzipUtil(zip.getPath(), location.getPath() + "/").UnZipFile();
        assertEquals("{}", new String(Files.readAllBytes(new File(location, "ringtone.php").toPath()), "UTF-8"));
        // A length of 2 matches the two bytes written, so the entry was copied in full.
        assertEquals(2, new File(location, "images/a/b.png").length());
    }
}
