package com.dralania.ringtoneremix;

import android.widget.ListView;

import example.api.ApiServer;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here: not a test, and left out of the default test run
 * (README: mvn test -Dtest=StartApp). Does the host's part, launches SplashActivity, follows it to the
 * MainActivity that it opens and prints what MainActivity lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        File data = File.createTempFile("server-data", ".json");
        ApiServer server = Host.startServer(data);
        try {
            Host.phoneWithPlayStore();
            MainActivity main = Host.startApp();
            ListView list = main.findViewById(R.id.ringtone_list);
            System.out.println("MainActivity lists " + list.getCount() + " ringtones:");
            for (int i = 0; i < list.getCount(); i++) {
                Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
                System.out.println("  " + row.get("ringtoneTitle") + " - " + row.get("subTitle"));
            }
        } finally {
            server.stop();
            data.delete();
        }
    }
}
