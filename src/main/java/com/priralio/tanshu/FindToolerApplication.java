package com.priralio.tanshu;

import android.app.Application;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.IUmengRegisterCallback;

/**
 * The application: sets up the utilities, analytics and push for the whole process.
 */
public class FindToolerApplication extends Application {

    /**
     * Channel the app was shipped through, sent with every request and to analytics.
     */
    public static String channel = "airtag";

    private static FindToolerApplication instance;

    public static FindToolerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Utils.init(this);
        UMConfigure.preInit(this, BuildConfig.UMENG_APPKEY, channel);
        UMConfigure.init(this, BuildConfig.UMENG_APPKEY, channel, UMConfigure.DEVICE_TYPE_PHONE, BuildConfig.UMENG_PUSHSECRET);
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                SPUtils.getInstance().put("device_token", deviceToken);
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
            }
        });
    }
}
