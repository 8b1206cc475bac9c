package com.priralio.tanshu;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

/**
 * The app as Robolectric hosts it: a bound service answers with its component name, as on a
 * device, which the push SDK's connection callback reads.
 */
public class HostApplication extends FindToolerApplication {
    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, "push"), null);
        super.onCreate();
    }
}
