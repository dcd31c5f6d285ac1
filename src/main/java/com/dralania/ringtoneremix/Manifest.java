package com.dralania.ringtoneremix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dralania.ringtoneremix.permission.C2D_MESSAGE";
    }
}
