package com.priralio.tanshu.onekey;

import android.content.Context;

/**
 * Stand-in for the carrier one-key login SDK (a sign-in service that cannot be had here): it
 * always answers that one-key login is not available, so the app falls back to SMS login.
 */
public class OneKeyLoginSdk {

    public interface Callback {
        void onResult(boolean available, String msg);
    }

    public static void init(Context context) {
    }

    public static void login(Context context, Callback callback) {
        callback.onResult(false, "一键登录不可用");
    }
}
