package com.priralio.tanshu.base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.UiMessageUtils;
import com.priralio.tanshu.BuildConfig;
import com.priralio.tanshu.R;
import com.priralio.tanshu.bean.reqest.LoginReq;
import com.priralio.tanshu.bean.response.LoginRes;
import com.priralio.tanshu.bean.response.UserConfigInfo;
import com.priralio.tanshu.constant.AppConstants;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.onekey.OneKeyLoginSdk;
import com.priralio.tanshu.ui.activity.BindActivity;
import com.priralio.tanshu.ui.activity.MoneyActivity;
import com.priralio.tanshu.ui.activity.WebViewActivity;
import com.priralio.tanshu.util.LoadDialogUtils;
import com.priralio.tanshu.util.ProjectUtils;
import com.priralio.tanshu.util.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Base of the app's screens: toolbar, login and VIP checks, and the calls every screen shares.
 * Calls handed to addCall are cancelled when the screen is destroyed.
 */
public class BaseActivity extends AppCompatActivity {

    protected BaseActivity mActivity;
    private final List<Call<?>> mCalls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }

    @Override
    protected void onDestroy() {
        for (Call<?> call : mCalls) {
            call.cancel();
        }
        mCalls.clear();
        super.onDestroy();
    }

    public void addCall(Call<?> call) {
        mCalls.add(call);
    }

    /**
     * The toolbar include: its back arrow finishes the screen and its title shows title.
     */
    public void initToolBar(RelativeLayout toolbar, String title) {
        toolbar.findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(title);
    }

    /**
     * True when logged in; otherwise the login screen opens, offering one-button login when
     * isShowOneBtnLogin is set.
     */
    public boolean checkIsLogin(boolean isShowOneBtnLogin) {
        if (UserManager.getInstance().isLogin()) {
            return true;
        }
        goBind(isShowOneBtnLogin);
        return false;
    }

    /**
     * True for a logged-in user who bound a phone, not a visitor; otherwise the login screen opens.
     */
    public boolean checkLoginAndBound(boolean isShowOneBtnLogin) {
        if (UserManager.getInstance().isLogin() && !UserManager.getInstance().isVisitor()) {
            return true;
        }
        goBind(isShowOneBtnLogin);
        return false;
    }

    /**
     * True for a member; otherwise the user is sent to pay or to log in. from is the analytics
     * source of the check and may be null.
     */
    public boolean checkIsVip(String from) {
        if (UserManager.getInstance().isVip()) {
            return true;
        }
        payOrLogin();
        return false;
    }

    /**
     * A visitor on a first login is sent to binding with isToPay. Everyone else goes directly to
     * MoneyActivity.
     */
    public void payOrLogin() {
        if (UserManager.getInstance().isLoginFirst() && UserManager.getInstance().isVisitor()) {
            Intent intent = new Intent(mActivity, BindActivity.class);
            intent.putExtra("isToPay", true);
            startActivity(intent);
        } else {
            startActivity(new Intent(mActivity, MoneyActivity.class));
        }
    }

    private void goBind(boolean isShowOneBtnLogin) {
        Intent intent = new Intent(mActivity, BindActivity.class);
        intent.putExtra("isShowOneBtnLogin", isShowOneBtnLogin);
        startActivity(intent);
    }

    /**
     * Base parameters of an analytics event; callers add their own keys.
     */
    public Map<String, Object> getStringObjectMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", UserManager.getInstance().getPhone());
        map.put("refid", UserManager.getInstance().getRefId());
        map.put("channel", UserManager.getInstance().getChannel());
        map.put("version", BuildConfig.VERSION_NAME);
        return map;
    }

    public void goWeb(String title, String url) {
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.KEY_URL, url);
        intent.putExtra(WebViewActivity.KEY_TITLE, title);
        startActivity(intent);
    }

    /**
     * Prepares the carrier SDK for one-key login.
     */
    public void oneKeyLoginSdkInit() {
        OneKeyLoginSdk.init(getApplicationContext());
    }

    /**
     * Binds the phone by one-key login; where the carrier cannot offer it, SMS binding opens.
     */
    public void oneButtonBind() {
        OneKeyLoginSdk.login(mActivity, (available, msg) -> {
            if (!available) {
                Intent intent = new Intent(mActivity, BindActivity.class);
                intent.putExtra("isShowOneBtnLogin", false);
                startActivity(intent);
            }
        });
    }

    /**
     * Stores the user's config, then tells the listening screens that login succeeded.
     */
    public void getMyCurrentConfig() {
        HttpHelper.getApiService().getMyCurrentConfig().enqueue(new ApiCallBack<UserConfigInfo>() {
            @Override
            public void onSuccess(UserConfigInfo userConfigInfo) {
                if (userConfigInfo != null) {
                    UserManager.getInstance().setUserConfigInfo(userConfigInfo);
                }
                UiMessageUtils.getInstance().send(AppConstants.LOGIN_SUCCESS);
            }
        });
    }

    /**
     * Logs in as a visitor with this device's identifiers and stores the session.
     */
    public void visitorLogin(boolean isShowLoading, VisitorLoginCallback callback) {
        if (isShowLoading) {
            LoadDialogUtils.showLoadingDialog(mActivity);
        }
        LoginReq loginReq = new LoginReq();
        loginReq.setChannel(UserManager.getInstance().getChannel());
        loginReq.setOaid(SPUtils.getInstance().getString("oaid"));
        loginReq.setImei(ProjectUtils.getIMEI(getApplicationContext()));
        loginReq.setDefault_imei(ProjectUtils.getDefaultIMEI(getApplicationContext()));
        loginReq.setMac(ProjectUtils.macAddress());
        loginReq.setIp(ProjectUtils.getIPAddress(getApplicationContext()));
        loginReq.setUa(ProjectUtils.getUserAgent(getApplicationContext()));
        loginReq.setAndroidid(ProjectUtils.getAndroidId(getApplicationContext()));
        HttpHelper.getApiService().visitorLogin(loginReq).enqueue(new ApiCallBack<LoginRes>() {
            @Override
            public void onSuccess(LoginRes loginRes) {
                LoadDialogUtils.closeDialog();
                UserManager.getInstance().setToken(loginRes.getToken());
                UserManager.getInstance().setRefId(loginRes.getRefid());
                UserManager.getInstance().setIsVisitor(true);
                getMyCurrentConfig();
                callback.onSuccess(loginRes);
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);
                LoadDialogUtils.closeDialog();
                callback.onFail(code, msg);
            }
        });
    }

    public interface VisitorLoginCallback {
        void onSuccess(LoginRes loginRes);

        void onFail(int failCode, String msg);
    }
}
