package com.dralania.ringtoneremix;

public class NameClass {

    public static final String prefsName = "ringtoneRemixPrefs";

}
