package com.priralio.tanshu;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

/**
 * The app as Robolectric hosts it, with bound services behaving as on a device: a connection
 * answers with its component name, and unbinding does not report a disconnection (the push SDK
 * reads the one and unbinds again on the other).
 */
public class HostApplication extends FindToolerApplication {
    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, "push"), null);
        shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
        super.onCreate();
    }
}
