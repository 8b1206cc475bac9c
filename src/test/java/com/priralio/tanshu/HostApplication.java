package com.priralio.tanshu;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.blankj.utilcode.util.SPUtils;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as Robolectric hosts it, as a device would: a bound service answers with its component
 * name (the push SDK's connection callback reads it; its threads outlive a test and may bind before
 * the next test's app is set up, so the answer does not wait for that); unbinding does not call the
 * connection back (the push SDK unbinds again from that callback, without end); the device has an
 * Android id; and each test's preferences are new (blankj keeps every SPUtils in a static map).
 */
public class HostApplication extends FindToolerApplication {
    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, "push"), null);
        shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        try {
            Field cache = SPUtils.class.getDeclaredField("SP_UTILS_MAP");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        new Handler(Looper.getMainLooper()).post(() -> conn.onServiceConnected(new ComponentName(this, "push"), null));
        return true;
    }
}
