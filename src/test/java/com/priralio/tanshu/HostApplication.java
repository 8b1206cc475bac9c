package com.priralio.tanshu;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.blankj.utilcode.util.SPUtils;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as Robolectric hosts it: a bound service answers with its component name, as on a
 * device, which the push SDK's connection callback reads; unbinding calls no onServiceDisconnected,
 * as on a device (the push SDK unbinds again from that callback, for ever). Each test's app reads
 * its own new preferences: SPUtils would otherwise keep the ones of the test before.
 */
public class HostApplication extends FindToolerApplication {
    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, "push"), null);
        shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
        try {
            Field cache = SPUtils.class.getDeclaredField("SP_UTILS_MAP");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
