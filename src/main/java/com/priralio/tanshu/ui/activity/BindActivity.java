/*
 * Signs a user in with a phone number and an SMS code, then hands the returned token and refid to
 * UserManager and closes. A tap on the send-code label checks for an 11-character number and
 * requests a code. A successful send starts a countdown driven by Handler messages, and while
 * mSMSEnable is false further sends are blocked. The sign-in button checks the number, the code
 * and the agreement checkbox, then startLogin posts a LoginReq carrying device identifiers. Intent
 * extras decide whether the one-button entry shows, whether the pay screen opens after login and
 * whether RESULT_OK is set. A layout listener scrolls the root so the agreement text stays above
 * the soft keyboard.
 */
package com.priralio.tanshu.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.reqest.LoginReq;
import com.priralio.tanshu.bean.response.LoginRes;
import com.priralio.tanshu.bean.response.OneButtonLoginRes;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.BaseResponse;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.util.LoadDialogUtils;
import com.priralio.tanshu.util.ProjectUtils;
import com.priralio.tanshu.util.StatusBarUtil;
import com.priralio.tanshu.util.UserManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Map;

public class BindActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    private EditText mPhoneEditText, mSMSEditText;
    private Button mBindBtn, btn_onebtn_login;
    private ImageView mBackBtn;
    private TextView mSMSTextview, mAboutView;
    private CheckBox mCheckBoxUserAbout;

    /**
     * Seconds left in the send-code countdown. It is reset to 60 on each tap that gets past the
     * enable check, and mHandler lowers it by one per message.
     */
    private int count = 60;
    /**
     * False from a successful send until the countdown drops below zero. While it is false, taps
     * on the send label stop after the push tag call.
     */
    private boolean mSMSEnable = true;
    private static final int MSG_TIME_UPDATE = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTransparent(this, true);
        setContentView(R.layout.login_layout);
        MobclickAgent.onEvent(mActivity, "login_page");
        mPhoneEditText = findViewById(R.id.login_phone_et);
        mSMSEditText = findViewById(R.id.login_pass_et);
        mSMSTextview = findViewById(R.id.sms_send_tv);
        mBindBtn = findViewById(R.id.login_btn);
        mBackBtn = findViewById(com.chuangao.airtag.R.id.iv_back);
        mAboutView = findViewById(R.id.login_user_xieyi_tv);
        mCheckBoxUserAbout = findViewById(R.id.login_user_about);
        btn_onebtn_login = findViewById(R.id.btn_onebtn_login);

        mBackBtn.setOnClickListener(v -> {
            finish();
        });
        mSMSTextview.setOnClickListener(v -> {
            // The tag is added on every tap, before the enable check, so taps made during a
            // running countdown are tagged too.
            PushAgent.getInstance(Utils.getApp()).getTagManager().addTags((isSuccess, result) -> {
            }, "sendSMS");
            if (!mSMSEnable) {
                return;
            }
            count = 60;
            String phoneNum = mPhoneEditText.getText().toString();
            // Only the length is checked, not the characters. A 10- or 12-character entry shows
            // the toast and sends no request.
            if (TextUtils.isEmpty(phoneNum) || phoneNum.length() != 11) {
                Toast.makeText(BindActivity.this, getString(R.string.phone_numberconfirm), Toast.LENGTH_LONG).show();
                return;
            }
            getSMSCode(phoneNum);
        });
        mBindBtn.setOnClickListener(v -> {
            String phoneNum = mPhoneEditText.getText().toString();
            String smsStr = mSMSEditText.getText().toString();
            // Same number rule as the send path. After it, the code must be non-empty and the
            // agreement box ticked, and each failure shows its own toast and stops before any
            // request.
            if (TextUtils.isEmpty(phoneNum) || phoneNum.length() != 11) {
                ToastUtils.showLong(R.string.phone_numberconfirm);
                return;
            }
            if (TextUtils.isEmpty(smsStr)) {
                ToastUtils.showLong(R.string.phone_smscode_confirm);
                return;
            }
            if (!mCheckBoxUserAbout.isChecked()) {
                ToastUtils.showLong(R.string.checkbox_toast_about_text);
                return;
            }
            KeyboardUtils.hideSoftInput(mActivity);
            // The values are trimmed only here; the length checks above ran on the untrimmed text.
            startLogin(phoneNum.trim(), smsStr.trim());
        });
        mAboutView.setOnClickListener(v -> {
            // A tap on the agreement text toggles the checkbox, which the sign-in button requires
            // to be ticked.
            mCheckBoxUserAbout.setChecked(!mCheckBoxUserAbout.isChecked());
        });
        btn_onebtn_login.setOnClickListener(v -> {
            oneButtonBind();
        });
        // The extra defaults to true, so a caller must pass false to hide the one-button entry.
        btn_onebtn_login.setVisibility(getIntent().getBooleanExtra("isShowOneBtnLogin", true) ? View.VISIBLE : View.GONE);

        setAgreement();

        showAgreement();

        initText();
    }

    /**
     * Welcome title and tip read from SPUtils replace the layout text only when they are
     * non-empty; otherwise the layout's own text stays.
     */
    private void initText() {
        TextView title = findViewById(com.chuangao.airtag.R.id.tv_title);
        TextView desc = findViewById(R.id.tv_tip);
        String loginTitel = SPUtils.getInstance().getString("login_welcome_title");
        String loginDesc = SPUtils.getInstance().getString("login_welcome_desc");
        if (!TextUtils.isEmpty(loginTitel)) {
            title.setText(loginTitel);
        }
        if (!TextUtils.isEmpty(loginDesc)) {
            desc.setText(loginDesc);
        }
    }

    /**
     * Builds the agreement line: a state image, the notice text and the app name, then three
     * colored clickable spans. Each span calls goWeb with its title and a URL read from SPUtils
     * under its own key, falling back to a built-in address when that key is absent.
     */
    private void setAgreement() {
        SpanUtils.with(mAboutView)
                .appendImage(R.drawable.selector_login_privacy)
                .append("《用户协议》、《隐私协议》与您的利益切身相关。请您注册前务必仔细阅读！点击按钮即表示您同意并愿意遵守")
                .append(getString(R.string.app_name))
                .append("《用户协议》")
                .setForegroundColor(ContextCompat.getColor(mActivity, R.color.colorPrimary))
                .setClickSpan(new ClickableSpan() {
                    public void onClick(View view) {
                        goWeb("用户协议", SPUtils.getInstance().getString("url_private_protocal", "https://download-prod.example/agreements/private_protocal_ca.html"));
                    }

                    // The color is set after super so it overrides the default link color, and the
                    // underline is turned off.
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(mActivity, R.color.colorPrimary));
                        ds.setUnderlineText(false);       //去掉下划线
                    }
                })
                .append("《隐私协议》")
                .setForegroundColor(ContextCompat.getColor(mActivity, R.color.colorPrimary))
                .setClickSpan(new ClickableSpan() {
                    public void onClick(View view) {
                        goWeb("隐私协议", SPUtils.getInstance().getString("url_privacy_agreement", "https://download-prod.example/agreements/privacy_agreement_ca.html"));
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(mActivity, R.color.colorPrimary));
                        ds.setUnderlineText(false);       //去掉下划线
                    }
                })
                .append("和")
                .append("《付费会员服务协议》")
                .setForegroundColor(ContextCompat.getColor(mActivity, R.color.colorPrimary))
                .setClickSpan(new ClickableSpan() {
                    public void onClick(View view) {
                        goWeb("付费会员服务协议", SPUtils.getInstance().getString("url_membership_protocal", "https://download-prod.example/agreements/membership_protocal_ca.html"));
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(mActivity, R.color.colorPrimary));
                        ds.setUnderlineText(false);       //去掉下划线
                    }
                })
                .create();
    }

    /**
     * Each MSG_TIME_UPDATE lowers count, shows the seconds and reposts itself one second later.
     * Once count goes below zero it stops reposting, re-enables sending and restores the label.
     * Example: the first message arrives at once and shows 59s, 0s shows about 59 seconds later,
     * and the next message brings count to -1 and ends the loop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIME_UPDATE:
                    count--;
                    if (count < 0) {
                        mSMSEnable = true;
                        mSMSTextview.setText(getString(R.string.send_sms));
                    } else {
                        mSMSTextview.setText(count + "s");
                        mHandler.sendEmptyMessageDelayed(MSG_TIME_UPDATE, 1000);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clearing pending messages stops the countdown from reposting after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * On every global layout pass, compares the height hidden below the visible frame with
     * mAboutView's distance from the bottom of the decor view, and scrolls the root by the
     * difference plus 16 pixels when the hidden part would cover it.
     */
    private void showAgreement() {
        ConstraintLayout cl_root = findViewById(R.id.cl_root);
        cl_root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            Activity activity = BindActivity.this;
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int screenHeight = activity.getWindow().getDecorView().getHeight();
            int rootBottom = screenHeight - r.bottom;
            //获取textview视图到底部 的距离 ，就可以知道弹出键盘 会不会覆盖 目标Editextview
            int view_mBottom = screenHeight - mAboutView.getBottom();
            // 计算cl_root需要滑动的高度
            int scrollHeight = rootBottom - view_mBottom;
            // Example: decor height 2000 and visible bottom 1200 give rootBottom 800. If
            // mAboutView ends at 1500, view_mBottom is 500, so scrollHeight is 300, becomes 316,
            // and the root scrolls up 316. With the keyboard closed the difference is not positive
            // and the scroll returns to 0.
            if (scrollHeight > 0) {
                //键盘弹出的逻辑 视觉移动
                scrollHeight = scrollHeight + 16;//加16像素 让目标控件与布局有一定的缝隙
                cl_root.scrollTo(0, scrollHeight);
            } else {
                //键盘收起的逻辑 视觉移动
                cl_root.scrollTo(0, 0);
            }
        });
    }

    /**
     * Both outcomes log the login_send_sms event, with a status entry added to the map from
     * getStringObjectMap. Only success moves focus to the code field and starts the countdown, so
     * after a failure sending stays enabled.
     */
    private void getSMSCode(String phone) {
        Map<String, Object> map = getStringObjectMap();
        HttpHelper.getApiService().getSMSCode(phone)
                .enqueue(new ApiCallBack<BaseResponse>() {
                    @Override
                    public void onFail(int code, String message) {
                        super.onFail(code, message);
                        map.put("status", "onFail");
                        MobclickAgent.onEventObject(mActivity, "login_send_sms", map);
                    }

                    @Override
                    public void onSuccess(BaseResponse baseResponse) {
                        ToastUtils.showLong("验证码发送成功");
                        map.put("status", "onSuccess");
                        MobclickAgent.onEventObject(mActivity, "login_send_sms", map);
                        mSMSEditText.setFocusable(true);
                        mSMSEditText.setFocusableInTouchMode(true);
                        mSMSEditText.requestFocus();
                        // Cleared before the first message is posted, so taps during the countdown
                        // return early at the enable check.
                        mSMSEnable = false;
                        // A second send that succeeds restarts the one countdown, not a second one.
                        BindActivity.this.mHandler.removeMessages(MSG_TIME_UPDATE);
                        BindActivity.this.mHandler.sendEmptyMessage(MSG_TIME_UPDATE);
                    }
                });
    }

    /**
     * Shows a loading dialog and fills a LoginReq with the phone, the code, the channel, the
     * stored oaid and the device identifiers from ProjectUtils before posting it. Both callbacks
     * close the dialog.
     */
    private void startLogin(String phone, String code) {
        LoadDialogUtils.showLoadingDialog(this, "登录中");
        Map<String, Object> map = getStringObjectMap();
        LoginReq loginReq = new LoginReq();
        loginReq.setPhone(phone);
        loginReq.setCode(code);
        loginReq.setChannel(UserManager.getInstance().getChannel());
        loginReq.setOaid(SPUtils.getInstance().getString("oaid"));
        loginReq.setImei(ProjectUtils.getIMEI(getApplicationContext()));
        loginReq.setDefault_imei(ProjectUtils.getDefaultIMEI(getApplicationContext()));
        loginReq.setMac(ProjectUtils.macAddress());
        loginReq.setIp(ProjectUtils.getIPAddress(getApplicationContext()));
        loginReq.setUa(ProjectUtils.getUserAgent(getApplicationContext()));
        loginReq.setAndroidid(ProjectUtils.getAndroidId(getApplicationContext()));
        HttpHelper.getApiService().login(loginReq)
                .enqueue(new ApiCallBack<LoginRes>() {
                    @Override
                    public void onSuccess(LoginRes loginRes) {
                        LoadDialogUtils.closeDialog();
                        Log.e(TAG, "onSuccess");
                        map.put("status", "onSuccess");
                        MobclickAgent.onEventObject(mActivity, "login", map);
                        // The login result is repackaged into the type UserManager.oneButtonLogin
                        // takes. The phone comes from the request argument, not from the response.
                        OneButtonLoginRes oneButtonLoginRes = new OneButtonLoginRes();
                        oneButtonLoginRes.setPhone(phone);
                        oneButtonLoginRes.setRefid(loginRes.getRefid());
                        oneButtonLoginRes.setToken(loginRes.getToken());
                        UserManager.getInstance().oneButtonLogin(oneButtonLoginRes);
                        getMyCurrentConfig();

                        // The pay screen is started before finish, so it stays open after this
                        // screen closes.
                        if (getIntent().getBooleanExtra("isToPay", false)) {
                            startActivity(new Intent(mActivity, MoneyActivity.class));
                        }

                        // A caller from the pay screen sees RESULT_OK once the login screen closes.
                        if (getIntent().getBooleanExtra("isFromMoneyActivity", false)) {
                            setResult(RESULT_OK);
                        }
                        finish();
                    }

                    @Override
                    public void onFail(int code, String message) {
                        super.onFail(code, message);
                        // Beyond the super call, a failure only logs and closes the dialog. The
                        // screen stays open with its fields filled, so the user can try again.
                        Log.e(TAG, "onFail, code:" + code + ",msg:" + message);
                        LoadDialogUtils.closeDialog();
                    }
                });

    }

}
