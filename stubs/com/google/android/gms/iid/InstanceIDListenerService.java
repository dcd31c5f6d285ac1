// Stand-in for Google Play services' InstanceIDListenerService (outside code that no registry serves): Play services
// calls onTokenRefresh on the app's subclass when the instance's token must be fetched again.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
