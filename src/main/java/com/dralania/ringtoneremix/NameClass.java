package com.dralania.ringtoneremix;

import android.content.Context;

public class NameClass {

    public static final String prefsName = "ringtoneRemixPrefs";

    /** Scheme and host of the app's server: the setting serverUrl, by default https://api.example. */
    static String serverUrl(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("serverUrl", "https://api.example");
    }
}
