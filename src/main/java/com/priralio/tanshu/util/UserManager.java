/*
 * Holds the signed-in user's session as a lazily created singleton, keeping each value both in a
 * field and in SPUtils preferences. Getters read the field and fall back to the stored value when
 * it is empty, and setters write both, so the state survives restarts. The login paths
 * oneButtonLogin and setBindInfo store phone, token and refId and register the user with the push
 * service by tag and alias. logout clears these values and, through setToken(null), removes the
 * push alias. isLogin and isVip are worked out from the stored token and config.
 */
package com.priralio.tanshu.util;

import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.priralio.tanshu.FindToolerApplication;
import com.priralio.tanshu.R;
import com.priralio.tanshu.bean.response.BindPhoneRes;
import com.priralio.tanshu.bean.response.OneButtonLoginRes;
import com.priralio.tanshu.bean.response.UserConfigInfo;
import com.umeng.message.PushAgent;

import java.util.HashSet;

public class UserManager {

    private static UserManager ourInstance;
    private String phone;
    private String token;
    private String firstLogin = "";
    private String refId;
    private UserConfigInfo userConfigInfo;
    /**
     * JSON form of the user config; the parsed userConfigInfo is rebuilt from it on every
     * getUserConfigInfo call.
     */
    private String userInfoStr;
    private String channel;
    private String show_customer_service;
    private String location_tips;
    private int appStatus;
    private String address;
    private String order_refid;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getShow_customer_service() {
        return show_customer_service;
    }

    public void setShow_customer_service(String show_customer_service) {
        this.show_customer_service = show_customer_service;
    }

    public String getLocation_tips() {
        return location_tips;
    }

    public void setLocation_tips(String location_tips) {
        this.location_tips = location_tips;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    public String getOrder_refid() {
        return order_refid;
    }

    public void setOrder_refid(String order_refid) {
        this.order_refid = order_refid;
    }

    public static UserManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new UserManager();
        }
        return ourInstance;
    }

    private UserManager() {
    }


    /**
     * Logged in means a non-empty token, taken from memory or else from preferences.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(getToken());
    }

    public String getPhone() {
        if (TextUtils.isEmpty(phone)) {
            phone = SPUtils.getInstance().getString("login_phonenumber");
        }
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        SPUtils.getInstance().put("login_phonenumber", phone);
    }

    public boolean isLoginFirst() {
        //用于判定是否是注册后第一次使用此账号
        if (TextUtils.isEmpty(firstLogin)) {
            firstLogin = SPUtils.getInstance().getString("login_first");
        }
        // Only the stored string "1" counts as first use; null, empty or any other value gives
        // false.
        return TextUtils.equals("1", firstLogin);
    }

    public void setLoginFirst(String firstLoginTips) {
        this.firstLogin = firstLoginTips;
        SPUtils.getInstance().put("login_first", firstLoginTips);
    }

    public boolean isVisitor() {
        return SPUtils.getInstance().getBoolean("is_visitor", false);
    }

    public void setIsVisitor(boolean isVisitor) {
        SPUtils.getInstance().put("is_visitor", isVisitor);
    }


    public String getToken() {
        if (TextUtils.isEmpty(token)) {
            token = SPUtils.getInstance().getString("login_token");
        }
        return token;
    }

    public String getRefId() {
        if (TextUtils.isEmpty(refId)) {
            refId = SPUtils.getInstance().getString("user_refid");
        }
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
        SPUtils.getInstance().put("user_refid", refId);
    }

    public void setToken(String token) {
        this.token = token;
        SPUtils.getInstance().put("login_token", token);
        // Clearing the token also drops the push alias bound to the current refId, so the refId
        // must still be set at this point; logout relies on calling setToken(null) before
        // setRefId(null).
        if (token == null) {
            PushAgent pushAgent = PushAgent.getInstance(FindToolerApplication.getInstance());
            pushAgent.deleteAlias(getRefId(), "um_message_alias_type_tanshu", (b, s) -> {

            });
        }
    }

    public UserConfigInfo getUserConfigInfo() {
        // The JSON is parsed anew on each call, so callers get a fresh object and changes to it
        // are not saved unless passed back to setUserConfigInfo.
        if (TextUtils.isEmpty(userInfoStr)) {
            userInfoStr = SPUtils.getInstance().getString("my_config_info", null);
        }
        if (TextUtils.isEmpty(userInfoStr)) {
            return null;
        }
        userConfigInfo = new Gson().fromJson(userInfoStr, UserConfigInfo.class);
        return userConfigInfo;
    }

    public void setUserConfigInfo(UserConfigInfo configInfo) {
        if (configInfo == null) {
            userInfoStr = null;
            // Stored as an empty string rather than removed; getUserConfigInfo treats empty as no
            // config and returns null.
            SPUtils.getInstance().put("my_config_info", "");
            SPUtils.getInstance().put("temp_vip", false);
        } else {
            userInfoStr = new Gson().toJson(configInfo);
            SPUtils.getInstance().put("my_config_info", userInfoStr);
            // Level 1 clears the temporary VIP flag; other non-zero levels leave it as it was.
            if (configInfo.getVip_level() == 1) {
                //去除临时会员标志
                SPUtils.getInstance().put("temp_vip", false);
            }
        }
    }

    public String getChannel() {
        if (TextUtils.isEmpty(channel)) {
            // With no channel set in memory, the stored channel is read on every call, with a
            // built-in default when none was saved.
            return SPUtils.getInstance().getString("channel", "airtag");
        } else {
            return channel;
        }
    }

    public void setChannel(String channel) {
        this.channel = channel;
        SPUtils.getInstance().put("channel", channel);
    }

    public void logout() {
        setPhone(null);
        setToken(null);
        setUserConfigInfo(null);
        setRefId(null);
        // Also empties the stored clipboard history set.
        SPUtils.getInstance().put("clipboardList", new HashSet<>());
    }

    public void oneButtonLogin(OneButtonLoginRes res) {
        UserManager.getInstance().setPhone(res.getPhone());
        // The token is stored unconditionally, so a null token in the response goes through the
        // alias-removal branch of setToken.
        UserManager.getInstance().setToken(res.getToken());
        UserManager.getInstance().setRefId(res.getRefid());
        // Marks the account as registered: it leaves visitor mode, gets the shared registered tag,
        // and its refId becomes its push alias so messages can target this user.
        UserManager.getInstance().setIsVisitor(false);
        PushAgent.getInstance(Utils.getApp()).getTagManager().addTags((b, msg) -> {
            //添加标签,单独用户打标签
        }, "registered");
        PushAgent.getInstance(Utils.getApp()).setAlias(res.getRefid(), Utils.getApp().getString(R.string.alias_type), (b, s) -> {
        });
    }

    public void setBindInfo(BindPhoneRes res) {
        UserManager.getInstance().setPhone(res.getPhone());
        UserManager.getInstance().setRefId(res.getRefid());
        // An empty token in the response keeps the current token, so binding a phone does not log
        // the user out.
        if (!TextUtils.isEmpty(res.getToken())) {
            UserManager.getInstance().setToken(res.getToken());
        }
        UserManager.getInstance().setIsVisitor(false);
        // Also passes the refId to UACollector, which oneButtonLogin does not.
        UACollector.Companion.getInstance().setUserRefId(res.getRefid());
        PushAgent.getInstance(Utils.getApp()).getTagManager().addTags((b, msg) -> {
            //添加标签,单独用户打标签
        }, "registered");
        PushAgent.getInstance(Utils.getApp()).setAlias(res.getRefid(), Utils.getApp().getString(R.string.alias_type), (b, s) -> {
        });

    }

    public boolean isVip() {
        UserConfigInfo info = UserManager.getInstance().getUserConfigInfo();
        // Any level above zero counts as VIP; no stored config means not VIP.
        return info != null && info.getVip_level() > 0;
    }
}
