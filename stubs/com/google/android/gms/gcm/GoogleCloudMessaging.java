// Stand-in for GCM's GoogleCloudMessaging (outside code that no registry serves): the scope of GCM tokens.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
