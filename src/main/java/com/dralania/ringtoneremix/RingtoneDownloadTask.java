/*
 * Downloads an mp3 from ringtoneUrl into a file named from MainActivity.ringtoneFilePath plus id,
 * artist and name, under a non-cancellable progress dialog. When the task finishes, it prepares a
 * MediaPlayer on that file to learn the duration, then registers the file with MediaStore as
 * ringtone, notification, alarm and music. It reports the outcome and the inserted URI through
 * ringtoneDownloadResult. ringtoneFile rebuilds and checks the path at each use, and it rejects
 * names that resolve outside the base directory.
 */
package com.dralania.ringtoneremix;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RingtoneDownloadTask extends AsyncTask<String, String, String> {

    Context context;
    String ringtoneName;
    String artist;
    String ringtoneUrl;
    String ringtoneCode;
    ProgressDialog progressDialog;
    RingtoneDownloadResult ringtoneDownloadResult;
    /**
     * Passed back unchanged to the callback so the caller can find the list item.
     */
    int position = 0;
    String ringtoneid;

    RingtoneDownloadTask(Context context, String ringtoneUrl, String ringtoneName, int position, String artist, String ringtoneCode, String ringtoneid) {
        this.context = context;
        this.ringtoneUrl = ringtoneUrl;
        this.ringtoneName = ringtoneName;
        this.artist = artist;
        this.ringtoneCode = ringtoneCode;
        this.position = position;
        this.ringtoneid = ringtoneid;
        // The dialog is shown when the task is built, not in onPreExecute, and stays up until
        // onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(context,"Please wait.","Download in progress...");
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        boolean isSuccess = false;
        try {
            // The path is checked before any network access, so a rejected name throws IOException
            // and the task returns "false".
            File outputFile = ringtoneFile();
            InputStream in = new URL(ringtoneUrl).openStream();
            showLog("Output File:" + MainActivity.ringtoneFilePath + ringtoneid + "_" + artist + "_" + ringtoneName + ".mp3");
            FileOutputStream fos = new FileOutputStream(outputFile);

            byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data)) > 0) {
                fos.write(data, 0, count);
            }
            fos.close();
            in.close();

            isSuccess = true;

        } catch (IOException e) {
            isSuccess = false;
            e.printStackTrace();
        }

        // Returned as "true" or "false" for onPostExecute to parse.
        return ""+isSuccess;
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        boolean resultBoolean = false;
        try
        {
            // Any value other than "true", in any letter case, gives false.
            resultBoolean = Boolean.parseBoolean(result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        final boolean finalResultBoolean = resultBoolean;
        final File file;
        try
        {
            // If the path is rejected here, the method returns before playback setup and the
            // callback is not called.
            file = ringtoneFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        // The player is set up even when the download reported false. If setDataSource throws, the
        // catch only logs it and the callback is not called.
        final MediaPlayer mPlayer = new MediaPlayer();
        try
        {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(file.getAbsolutePath());
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // getDuration gives milliseconds, which setTone stores as the DURATION column.
                    Uri mUri = setTone(mPlayer.getDuration(), file , artist);
                    // The player is released before the callback, because it was used only to read
                    // the duration.
                    mPlayer.release();
                    if (ringtoneDownloadResult != null)
                    {
                        ringtoneDownloadResult.downloadSuccess(finalResultBoolean, ringtoneName, position, mUri);
                    }
                }
            });
            mPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds ContentValues for the file, deletes any row with the same DATA path, and inserts a
     * new row into external audio. It returns the inserted URI, or null if the resolver's insert
     * returns null.
     */
    public Uri setTone(long duration, File file , String artistName){

        ContentValues values = new ContentValues();
        showLog(file.getAbsolutePath());
        showLog(ringtoneName);
        showLog(file.length() + "");
        showLog(artistName);
        showLog(duration + "");

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, ringtoneName);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.ARTIST, artistName);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        ContentResolver musicResolver = context.getContentResolver();
        // This table is chosen from the file path and is used only for the delete. The insert
        // always goes to EXTERNAL_CONTENT_URI.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // remove any existing media entry for this file before inserting it again
        musicResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        musicUri = musicResolver.insert(musicUri,values);
        showLog("musicUri = " + musicUri);
        return musicUri;
    }

    /**
     * Builds "prefix + id_artist_name.mp3" and compares canonical paths. With prefix "/d/tones/",
     * id "5", artist "A" and name "/../../x", the file is "/d/tones/5_A_/../../x.mp3". Its
     * canonical path is "/d/x.mp3", which does not start with "/d/tones/", so an IOException is
     * thrown.
     */
    private File ringtoneFile() throws IOException
    {
        String prefix = MainActivity.ringtoneFilePath;
        File file = new File(prefix + ringtoneid + "_" + artist + "_" + ringtoneName + ".mp3");
        // A prefix ending in a separator is itself the base directory. Otherwise it is treated as
        // a file-name prefix, and its parent becomes the base, so "/d/tones/rt" gives "/d/tones".
        File baseDir = (prefix.isEmpty() || prefix.endsWith(File.separator))
                ? new File(prefix) : new File(prefix).getAbsoluteFile().getParentFile();
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator stops "/d/tones" from matching a sibling such as "/d/tonesX/...".
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath))
        {
            throw new IOException("Invalid ringtone file name");
        }
        return file;
    }

    private void showLog(String log)
    {
        String TAG = "RingtoneDownloadTask";
        Log.v(TAG, log);
    }
}
