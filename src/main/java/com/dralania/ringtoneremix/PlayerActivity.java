/*
 * Shows one ringtone, looked up by the "targetRingtoneId" extra. When the ringtone is free or
 * already bought, the button downloads and applies it; a paid, unbought one shows its price and
 * hides the button. The button starts a RingtoneDownloadTask with this activity as its listener.
 * downloadSuccess then opens a SetAsDialog on the downloaded Uri, and setAsResult reports the
 * chosen type in a toast. The ringtone field, filled in onCreate, is what downloadRingtone reads
 * later.
 */
package com.dralania.ringtoneremix;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class PlayerActivity extends AppCompatActivity implements RingtoneDownloadResult, SetAsResult {
    /**
     * Null when the extra is missing or the id has no row. In that case the button is hidden and
     * gets no listener, so downloadRingtone never sees it null.
     */
    RingtoneInfoClass ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        TextView title = findViewById(R.id.ringtone_title);
        TextView subTitle = findViewById(R.id.ringtone_subtitle);
        TextView price = findViewById(R.id.ringtone_price);
        Button setAs = findViewById(R.id.set_as_button);

        ringtone = loadRingtone(getIntent().getStringExtra("targetRingtoneId"));
        // The early return leaves the subtitle and price views untouched.
        if (ringtone == null) {
            title.setText(R.string.ringtone_not_found);
            setAs.setVisibility(View.GONE);
            return;
        }
        title.setText(ringtone.ringtoneTitle);
        subTitle.setText(ringtone.subTitle);
        // isFree must be the text "1"; any other value, null included, falls back to is_purchased.
        // Example: isFree "0" with is_purchased false takes the else branch and shows the price.
        if ("1".equals(ringtone.isFree) || ringtone.is_purchased) {
            setAs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadRingtone();
                }
            });
        } else {
            price.setText(getString(R.string.price, ringtone.price));
            setAs.setVisibility(View.GONE);
        }
    }

    /**
     * Reads only the columns that the screen and the download use; other fields keep their
     * defaults. Boolean.parseBoolean gives true for 'true' in any case and false for anything
     * else, null included.
     */
    private RingtoneInfoClass loadRingtone(String id) {
        if (id == null) {
            return null;
        }
        RingtoneInfoClass found = null;
        DatabaseAdapter db = new DatabaseAdapter(this).open();
        Cursor c = db.getRingtone(id);
        if (c.moveToFirst()) {
            found = new RingtoneInfoClass();
            found.id = id;
            found.ringtoneTitle = c.getString(c.getColumnIndex("ringtoneTitle"));
            found.subTitle = c.getString(c.getColumnIndex("subTitle"));
            found.ringtoneCode = c.getString(c.getColumnIndex("ringtoneCode"));
            found.audioFileName = c.getString(c.getColumnIndex("audioFileName"));
            found.isFree = c.getString(c.getColumnIndex("isFree"));
            found.price = c.getString(c.getColumnIndex("price"));
            found.is_purchased = Boolean.parseBoolean(c.getString(c.getColumnIndex("is_purchased")));
        }
        c.close();
        db.close();
        return found;
    }

    /**
     * Makes the folder first so that ringtoneFilePath is set before the task writes there. The URL
     * joins the server setting, "/ringtones/" and the stored file name. THREAD_POOL_EXECUTOR runs
     * the task alongside other AsyncTasks instead of queueing it behind them.
     */
    void downloadRingtone() {
        MainActivity.makeRingtoneFolder();
        String url = NameClass.serverUrl(this) + "/ringtones/" + ringtone.audioFileName;
        RingtoneDownloadTask task = new RingtoneDownloadTask(this, url, ringtone.ringtoneTitle, 0, ringtone.subTitle,
                ringtone.ringtoneCode, ringtone.id);
        task.ringtoneDownloadResult = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void downloadSuccess(boolean result, String message, int position, Uri uri) {
        if (result) {
            SetAsDialog setAsDialog = new SetAsDialog(this, uri, position);
            setAsDialog.setAsResult = this;
            setAsDialog.showSetAsDialog();
        } else {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setAsResult(String type, int position) {
        Toast.makeText(this, getString(R.string.set_as_done, type), Toast.LENGTH_SHORT).show();
    }
}
