package com.dralania.ringtoneremix;

import android.net.Uri;

/**
 * Callback that receives a download's success flag, ringtone name, list position and media URI.
 */
public interface RingtoneDownloadResult {

    void downloadSuccess(boolean result, String message, int position, Uri uri);

}
