/*
 * Fetches ringtone data from the server as a zip, saves it as ringtone.zip in the app's private
 * files directory, extracts it there, and reads the extracted ringtone.php as JSON text. jsonParse
 * then inserts or updates category and ringtone rows through DatabaseAdapter and stores the
 * response's realservertime. The next run sends that time as updated_at. The boolean outcome
 * crosses threads as the string "true" or "false", or as null on failure, and onPostExecute hands
 * it to getRingtoneResult. A "databaseOpen" counter in shared preferences decides whether
 * jsonParse closes the database or only decrements the counter.
 */
package com.dralania.ringtoneremix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRingtoneTask extends AsyncTask<String, String, String>
{
    private String TAG = GetRingtoneTask.class.getSimpleName();
    Context context;
    GetRingtoneResult getRingtoneResult;
    DatabaseAdapter db;
    /**
     * Holds the "serverTime" value sent with each request and the "databaseOpen" counter that
     * jsonParse updates.
     */
    SharedPreferences sharedPreferences;

    public GetRingtoneTask(Context context)
    {
        this.context = context;
        db = new DatabaseAdapter(context);
        sharedPreferences = context.getSharedPreferences("RingtoneRemixPres", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params)
    {
        String result = null;
        try
        {
            // When no serverTime has been saved yet, the default of 1 is sent, so the first
            // request carries updated_at=1.
            String strUrl = NameClass.serverUrl(context)+"/v3/api/cms/getRingtoneInfoAndroid?updated_at="+sharedPreferences.getLong("serverTime",1);

            showLog("url: "+strUrl);
            InputStream in = new URL(strUrl).openStream();
            // getFileStreamPath resolves inside getFilesDir(), so this is the same file that
            // zipPath names below and that the unzip step reads.
            OutputStream out = new FileOutputStream(context.getFileStreamPath("ringtone.zip").getAbsolutePath());

            byte data[] = new byte[1024];
            int count;
            // read returns -1 at end of stream, which ends the loop, and each pass writes only the
            // bytes actually read.
            while ((count = in.read(data)) > 0)
            {
                out.write(data, 0, count);
            }
            // The output is closed before unzipping so the whole archive is on disk when UnzipUtil
            // opens it.
            out.flush();
            out.close();
            in.close();

            String zipPath = context.getFilesDir().getAbsolutePath()+"/ringtone.zip";

            UnzipUtil unzipUtil = new UnzipUtil(zipPath, context.getFilesDir().getAbsolutePath()+ "/");
            unzipUtil.UnZipFile();

            // Reads ringtone.php, which the archive is expected to contain. Any exception in the
            // download, unzip or parse steps skips this assignment and leaves result null.
            result = ""+jsonParse(readStorageFile());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Boolean.valueOf gives true only for "true" in any letter case, and a null result is
        // reported as false.
        if (result != null) {
            getRingtoneResult.ringtoneProcessFinished(Boolean.valueOf(result));
        } else {
            getRingtoneResult.ringtoneProcessFinished(false);
        }
    }

    /**
     * Rebuilds the file line by line and puts back '\n' after each line. On an IOException it
     * returns whatever was read so far, and an empty string makes jsonParse fail and return false.
     */
    private String readStorageFile()
    {
        StringBuilder text = new StringBuilder();
        try {
            FileInputStream file = context.openFileInput("ringtone.php");
            BufferedReader br = new BufferedReader(new InputStreamReader(file));
            String line;
            while ((line = br.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * Returns true only if at least one ringtone row reached insertOrUpdateRingtone. Categories
     * alone leave the result false.
     */
    public boolean jsonParse(String jsonString) {
        boolean isInserted = false;
        try
        {
            JSONObject jObject = new JSONObject(jsonString);

            db.open();
            // Counts this open. The release step below closes the database only when the counter
            // reads 1. For example, 0 becomes 1 here, so the database is closed and the counter
            // reset to 0. A leftover 1 becomes 2 here and is only decremented back to 1, leaving
            // the database open.
            sharedPreferences.edit().putInt("databaseOpen", sharedPreferences.getInt("databaseOpen", 0) + 1).apply();

            if (jObject.has("category_info"))
            {
                // The array is read as a string and parsed again into a JSONArray.
                JSONArray jsonArray = new JSONArray(jObject.getString("category_info"));
                // This inner try means a bad element stops only the rest of the categories. Rows
                // already written stay, and parsing goes on to ringtone_info.
                try
                {
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jListsObject = jsonArray.getJSONObject(i);
                        CategoryClass mCategoryClass = new CategoryClass();

                        // Every key is required, because getString throws on a missing key.
                        mCategoryClass.id = jListsObject.getString("id").trim();
                        mCategoryClass.catName = jListsObject.getString("catName").trim();
                        mCategoryClass.active = jListsObject.getString("active").trim();
                        mCategoryClass.createdAt = jListsObject.getString("createdAt").trim();
                        mCategoryClass.updatedAt = jListsObject.getString("updatedAt").trim();
                        mCategoryClass.is_deleted = jListsObject.getString("is_deleted").trim();

                        showLog("mCategoryClass.catName: " + mCategoryClass.catName);

                        db.insertOrUpdateCategory(mCategoryClass);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (jObject.has("ringtone_info"))
            {
                JSONArray jsonArray = new JSONArray(jObject.getString("ringtone_info"));
                try
                {
                    // As with categories, one bad element ends this loop, and earlier rows and
                    // isInserted keep their values.
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jListsObject = jsonArray.getJSONObject(i);
                        RingtoneInfoClass mRingtoneInfoClass = new RingtoneInfoClass();

                        mRingtoneInfoClass.id = jListsObject.getString("id").trim();
                        mRingtoneInfoClass.ringtoneTitle = jListsObject.getString("ringtoneTitle").trim();
                        mRingtoneInfoClass.subTitle = jListsObject.getString("subTitle").trim();
                        mRingtoneInfoClass.audioImageFile = jListsObject.getString("audioImageFile").trim();
                        mRingtoneInfoClass.ringtoneCode = jListsObject.getString("ringtoneCode").trim();
                        mRingtoneInfoClass.audioFileName = jListsObject.getString("audioFileName").trim();
                        mRingtoneInfoClass.catId = jListsObject.getString("catId").trim();
                        mRingtoneInfoClass.isFree = jListsObject.getString("isFree").trim();
                        mRingtoneInfoClass.playid = jListsObject.getString("playid").trim();
                        mRingtoneInfoClass.price = jListsObject.getString("price").trim();
                        mRingtoneInfoClass.duration = jListsObject.getString("duration").trim();
                        mRingtoneInfoClass.active = jListsObject.getString("active").trim();
                        mRingtoneInfoClass.createdAt = jListsObject.getString("createdAt").trim();
                        mRingtoneInfoClass.updatedAt = jListsObject.getString("updatedAt").trim();
                        mRingtoneInfoClass.is_deleted = jListsObject.getString("is_deleted").trim();
                        mRingtoneInfoClass.ringtoneor = jListsObject.getString("ringtoneor").trim();

                        showLog("mRingtoneInfoClass.ringtoneTitle: " + mRingtoneInfoClass.ringtoneTitle);

                        db.insertOrUpdateRingtone(mRingtoneInfoClass);

                        // Set after each successful upsert, so once the first row is stored a
                        // later failure cannot clear it.
                        isInserted = true;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // If realservertime is missing, getLong throws and the outer catch runs. serverTime
            // then keeps its old value even though rows may already have been written and
            // isInserted may be true.
            sharedPreferences.edit().putLong("serverTime", jObject.getLong("realservertime")).apply();
            // Either closes the database and resets the counter, or decrements the counter, so
            // each increment above is matched by one release.
            if (sharedPreferences.getInt("databaseOpen", 0) == 1)
            {
                db.close();
                sharedPreferences.edit().putInt("databaseOpen", 0).apply();
            }
            else if (sharedPreferences.getInt("databaseOpen", 0) > 1)
            {
                sharedPreferences.edit().putInt("databaseOpen", sharedPreferences.getInt("databaseOpen", 0) - 1).apply();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (db != null)
            {
                // Repeats the release step of the success path when parsing fails.
                if (sharedPreferences.getInt("databaseOpen", 0) == 1)
                {
                    db.close();
                    sharedPreferences.edit().putInt("databaseOpen", 0).apply();
                }
                else if (sharedPreferences.getInt("databaseOpen", 0) > 1)
                {
                    sharedPreferences.edit().putInt("databaseOpen", sharedPreferences.getInt("databaseOpen", 0) - 1).apply();
                }
            }

        }
        return isInserted;
    }


    private void showLog(String log)
    {
        Log.v(TAG, log);
    }


}
