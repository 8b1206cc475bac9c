package com.priralio.tanshu;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * The app as Robolectric hosts it: a bound service answers with its component name, as on a
 * device, which the push SDK's connection callback reads; unbinding calls no onServiceDisconnected
 * (as on a device), else the push SDK's rebind loop never ends.
 */
public class HostApplication extends FindToolerApplication {
    @Override
    public void onCreate() {
        answerBinds();
        super.onCreate();
    }

    /** Again on each bind: Robolectric resets these between tests while the push SDK's threads live on. */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        answerBinds();
        return super.bindService(service, conn, flags);
    }

    private void answerBinds() {
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, "push"), null);
        shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
    }
}
