package com.dralania.ringtoneremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBilling;

import example.api.ApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part, what a phone gives and Robolectric does not, for the tests and the start example. */
class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server on a copy of its data file and points the serverUrl setting at it. */
    static ApiServer startServer(File dataCopy) throws IOException {
        Files.copy(new File("stubs/server-data.json").toPath(), dataCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ApiServer server = new ApiServer(dataCopy, new File("stubs/audio"));
        app().getSharedPreferences(NameClass.prefsName, Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.url()).commit();
        return server;
    }

    /** A phone with the Play Store and Play services; billing answers through the given binder. */
    static void phoneWithPlayStore(IBinder billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
    }

    static void phoneWithPlayStore() {
        phoneWithPlayStore(new PlayStoreBilling());
    }

    /** Runs the main looper, while background work goes on, until the condition holds (10 s at most). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the app at its splash screen and returns the MainActivity that it opens. */
    static MainActivity startApp() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStartedActivity();
        if (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the splash screen opened " + next);
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The activity that the app started next, waited for. */
    static Intent nextStartedActivity() throws Exception {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }
}
