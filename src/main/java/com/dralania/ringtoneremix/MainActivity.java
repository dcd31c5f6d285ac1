/*
 * Lists the active, not deleted ringtones from the local database and opens PlayerActivity for the
 * tapped row, passing its id as "targetRingtoneId". The list reloads on every onResume. While the
 * activity is resumed, it also reloads whenever a "pending_notification" broadcast arrives. The
 * class also holds the download folder path, which makeRingtoneFolder sets before a download uses
 * it.
 */
package com.dralania.ringtoneremix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /** The folder that RingtoneDownloadTask writes to, ending in a separator. */
    public static String ringtoneFilePath;
    /**
     * The SimpleAdapter keeps this exact list, so loadRingtones refills it in place and then
     * notifies the adapter.
     */
    final List<Map<String, String>> ringtoneRows = new ArrayList<>();
    SimpleAdapter ringtoneAdapter;

    /**
     * Registered only between onResume and onPause. A broadcast sent while the activity is paused
     * is missed, but the next onResume reloads anyway.
     */
    private final BroadcastReceiver pendingNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadRingtones();
        }
    };

    /**
     * Static so that PlayerActivity can call it before each download. mkdirs does nothing when the
     * folder already exists, and the path is set either way.
     */
    static void makeRingtoneFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "RingtoneRemix");
        folder.mkdirs();
        // The trailing separator lets callers append a bare file name.
        ringtoneFilePath = folder.getAbsolutePath() + File.separator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ListView ringtoneList = findViewById(R.id.ringtone_list);
        ringtoneAdapter = new SimpleAdapter(this, ringtoneRows, android.R.layout.simple_list_item_2,
                new String[]{"ringtoneTitle", "subTitle"}, new int[]{android.R.id.text1, android.R.id.text2});
        ringtoneList.setAdapter(ringtoneAdapter);
        ringtoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                // The list position indexes ringtoneRows, whose maps hold the cursor's id column
                // under the key "id".
                intent.putExtra("targetRingtoneId", ringtoneRows.get(position).get("id"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadRingtones();
        registerReceiver(pendingNotificationReceiver, new IntentFilter("pending_notification"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(pendingNotificationReceiver);
        super.onPause();
    }

    /**
     * Copies every column of each cursor row into a map keyed by column name, for example {id=1,
     * ringtoneTitle=..., subTitle=...}. The adapter reads ringtoneTitle and subTitle from these
     * keys. Each call opens and closes its own DatabaseAdapter.
     */
    void loadRingtones() {
        ringtoneRows.clear();
        DatabaseAdapter db = new DatabaseAdapter(this).open();
        Cursor cursor = db.getRingtoneList();
        while (cursor.moveToNext()) {
            Map<String, String> row = new HashMap<>();
            for (String column : cursor.getColumnNames()) {
                row.put(column, cursor.getString(cursor.getColumnIndex(column)));
            }
            ringtoneRows.add(row);
        }
        cursor.close();
        db.close();
        // Both callers, onResume and the receiver's onReceive, run on the main thread, where the
        // adapter may be notified.
        ringtoneAdapter.notifyDataSetChanged();
    }
}
