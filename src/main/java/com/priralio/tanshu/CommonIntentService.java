/*
 * Runs background network jobs started by intents: reporting a payment result, refreshing the
 * user's config, polling for a VIP upgrade, fetching the server host and ad settings, loading
 * remote key-value settings and loading permission guidance. Static start methods build an intent
 * carrying an action and start the service, and onHandleIntent dispatches on that action to one
 * private request method. Each request is enqueued asynchronously, so its callback stores results
 * in SPUtils, UserManager or HttpConfig after onHandleIntent has already returned. VIP polling
 * shares pollingCount and mHandler between the handler and the config callback, which reschedule
 * each other until the VIP level turns nonzero, the "temp_vip" flag clears, or the retry cap is
 * reached.
 */
package com.priralio.tanshu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.priralio.tanshu.bean.response.PermissionSettingRes;
import com.priralio.tanshu.bean.response.UploadConfigRes;
import com.priralio.tanshu.bean.response.UserConfigInfo;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpConfig;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.util.LoadDialogUtils;
import com.priralio.tanshu.util.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CommonIntentService extends IntentService {


    /**
     * Action strings are the only routing key; onHandleIntent compares the incoming intent's
     * action against each of them, and an intent with any other action does nothing.
     */
    private static final String ACTION_PAY = "com.priralio.tanshu.action.PAY";
    private static final String ACTION_VIP = "com.priralio.tanshu.action.VIP";
    private static final String ACTION_POLLINGVIP = "com.priralio.tanshu.action.POLLINGVIP";
    private static final String ACTION_GET_GUIDANCE = "com.priralio.tanshu.action.GUIDANCE";

    private static final String ACTION_DOMAIN = "com.priralio.tanshu.action.DOMAIN";
    private static final String ACTION_META = "com.priralio.tanshu.action.meta";

    /**
     * Extras read only for ACTION_PAY; they carry the payment type and result strings through to
     * postPayFailure.
     */
    private static final String EXTRA_PAY_TYPE = "com.priralio.tanshu.extra.PAY_TYPE";
    private static final String EXTRA_PAY_RESULT = "com.priralio.tanshu.extra.PAY_RESULT";

    /**
     * What value for the single message type mHandler reacts to; other values are ignored.
     */
    private final static int MSG_POLLING = 1;
    private static final String TAG = "CommonIntentService";
    /**
     * Created by the no-argument constructor, so it is bound to the looper of the thread that
     * builds the service (the main thread for a platform-created service), and delayed messages
     * outlive the worker call of onHandleIntent.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_POLLING) {
                // Re-checks the state when the delay ends, because the user may have become VIP or
                // the temporary flag may have been cleared meanwhile; if either changed, no
                // request is made and polling stops here.
                if (UserManager.getInstance().getUserConfigInfo()!=null
                        && UserManager.getInstance().getUserConfigInfo().getVip_level() == 0
                        && SPUtils.getInstance().getBoolean("temp_vip")) {
                    getMyCurrentConfig(true);
                }
            }
        }
    };

    /**
     * Shared between the handler and the config callback: reset to 0 at the start of each polling
     * run, incremented once per rescheduled poll, and used both to grow the delay and to cap the
     * number of retries.
     */
    private int pollingCount = 0;

    public CommonIntentService() {
        super("CommonIntentService");
    }

    /**
     * Each start method only builds the intent; the work itself happens later in onHandleIntent on
     * the service's worker thread.
     */
    public static void startActionGetGuidance(Context context) {
        Intent intent = new Intent(context, CommonIntentService.class);
        intent.setAction(ACTION_GET_GUIDANCE);
        context.startService(intent);
    }

    /**
     * payType and payResult are passed through unchanged as the "payment_type" and "status" fields
     * of the report.
     */
    public static void startActionPay(Context context, String payType, String payResult) {
        Intent intent = new Intent(context, CommonIntentService.class);
        intent.setAction(ACTION_PAY);
        intent.putExtra(EXTRA_PAY_TYPE, payType);
        intent.putExtra(EXTRA_PAY_RESULT, payResult);
        context.startService(intent);
    }

    public static void startActionVIP(Context context) {
        Intent intent = new Intent(context, CommonIntentService.class);
        intent.setAction(ACTION_VIP);
        context.startService(intent);
    }

    public static void startActionPollingVip(Context context) {
        Intent intent = new Intent(context, CommonIntentService.class);
        intent.setAction(ACTION_POLLINGVIP);
        context.startService(intent);
    }

    public static void startActionDomain(Context context) {
        // Throttles host fetches to once per 24 hours (86,400,000 ms): for example, a call 23
        // hours after the stored time does nothing, while one 25 hours after it starts the
        // request.
        long last_domain = SPUtils.getInstance().getLong("last_time_get_domain");
        long current_time = System.currentTimeMillis();
        if (current_time - last_domain > 1000 * 60 * 60 * 24) {
            // The timestamp is saved before the request is sent, so a request that later fails
            // still counts and blocks retries for the next 24 hours.
            SPUtils.getInstance().put("last_time_get_domain", current_time);
            Intent intent = new Intent(context, CommonIntentService.class);
            intent.setAction(ACTION_DOMAIN);
            context.startService(intent);
        }
    }

    /**
     * Same request as startActionDomain but skips the 24-hour check and leaves the stored
     * timestamp unchanged.
     */
    public static void startActionDomainNow(Context context) {

        Intent intent = new Intent(context, CommonIntentService.class);
        intent.setAction(ACTION_DOMAIN);
        context.startService(intent);

    }

    public static void startActionMeta(Context context) {

        Intent intent = new Intent(context, CommonIntentService.class);
        intent.setAction(ACTION_META);
        context.startService(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PAY.equals(action)) {
                final String payType = intent.getStringExtra(EXTRA_PAY_TYPE);
                final String payResult = intent.getStringExtra(EXTRA_PAY_RESULT);
                postPayFailure(payType, payResult);
            } else if (ACTION_VIP.equals(action)) {
                getMyCurrentConfig(false);
            } else if (ACTION_DOMAIN.equals(action)) {
                getDomain();
            } else if (ACTION_POLLINGVIP.equals(action)) {
                // Starting a new polling run resets the retry counter and schedules the first
                // check after 1.5 s rather than polling immediately.
                pollingCount = 0;
                mHandler.sendEmptyMessageDelayed(MSG_POLLING, 1500);
            } else if (ACTION_META.equals(action)) {
                getRestMeta();
            } else if (ACTION_GET_GUIDANCE.equals(action)) {
                getGuidance();
            }
        }
    }


    /**
     * Fire-and-forget report: the order reference comes from UserManager at call time, and both
     * callbacks ignore the outcome, so nothing is retried or stored.
     */
    private void postPayFailure(String type, String status) {
        Map<String, Object> param = new HashMap<>();
        param.put("refid", UserManager.getInstance().getOrder_refid());
        param.put("status", status);
        param.put("payment_type", type);
        HttpHelper.getApiService().postPayFailure(param).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {


            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    /**
     * Stores any non-null config in UserManager. When isPolling is true and the fresh config still
     * has VIP level 0 with "temp_vip" set, it either schedules another poll or, once pollingCount
     * passes 9, broadcasts "contactService" to this app's package only and stops. Trace: responses
     * 1 to 10 raise pollingCount from 0 to 10 with delays of 2, 4, ... 20 s, and response 11
     * broadcasts. That is 11 requests after about 1.5 + 110 = 111.5 s of waiting plus request
     * time. Only this success path reschedules, so a failed request or a null body ends the run.
     */
    public void getMyCurrentConfig(boolean isPolling) {
        HttpHelper.getApiService().getMyCurrentConfig().enqueue(new ApiCallBack<UserConfigInfo>() {
            @Override
            public void onSuccess(UserConfigInfo data) {
                if (data != null) {
                    UserManager.getInstance().setUserConfigInfo(data);
                    if (isPolling && UserManager.getInstance().getUserConfigInfo().getVip_level() == 0
                            && SPUtils.getInstance().getBoolean("temp_vip")) {
                        if (pollingCount > 9) {
                            Intent intent = new Intent("contactService");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        } else {
                            pollingCount++;
                            mHandler.sendEmptyMessageDelayed(MSG_POLLING, pollingCount * 2 * 1000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the server's host and ad configuration and persists it. Everything happens inside one
     * try block, so the order matters: a missing "adAppId", "adConfig", "splash" or "dialogue"
     * object throws and skips every later write, while values saved before that point, such as the
     * new host, are kept.
     */
    private void getDomain() {
        HttpHelper.getApiService().getDomain(HttpConfig.getDomain()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a 200 response is parsed; any other status or a transport failure leaves
                // the current host and ad settings untouched.
                if (response.code() == 200) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        try {
                            // The body can be read only once, so it is read here straight into the
                            // JSON object.
                            JSONObject json = new JSONObject(body.string());
                            String primary = json.optString("portal");
                            // An empty or absent "portal" keeps the current host; otherwise the
                            // host is persisted for later launches and applied at once. For
                            // example, a portal value H makes HOST become "H/rest/".
                            if (!TextUtils.isEmpty(primary)) {
                                SPUtils.getInstance().put("domain", primary);
                                HttpConfig.APP_HOST = primary;
                                HttpConfig.HOST = String.format(Locale.CHINA, "%s/rest/", HttpConfig.APP_HOST);
                            }

                            JSONObject adApp = json.getJSONObject("adAppId");
                            String pangle = adApp.getString("pangle");

                            SPUtils.getInstance().put("ads_pangle_id", pangle);

                            JSONObject adconfig = json.getJSONObject("adConfig");
                            JSONObject splash = adconfig.getJSONObject("splash");
                            JSONArray splash_ads = splash.getJSONArray("ads");
                            JSONObject dialogue = adconfig.getJSONObject("dialogue");
                            JSONArray dialogue_ads = dialogue.getJSONArray("ads");
                            // Both ad lists are stored as JSON array strings, so readers must
                            // parse them back with a JSON parser.
                            SPUtils.getInstance().put("ads_dialogue", dialogue_ads.toString());
                            SPUtils.getInstance().put("ads_splash", splash_ads.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Copies each server setting into local storage by its key, most under the same key name, some
     * split into several suffixed keys from the entry's extra object, and a few into UserManager.
     * Keys not listed are ignored, and a later entry with the same key overwrites an earlier one.
     * A null key or a non-numeric value for the three geo keys throws inside the loop, which stops
     * processing of the remaining entries.
     */
    private void getRestMeta() {
        HttpHelper.getApiService().getRestMeta().enqueue(new ApiCallBack<ArrayList<UploadConfigRes>>() {
            @Override
            public void onSuccess(ArrayList<UploadConfigRes> results) {
                Log.i(TAG, "getRestMeta onSuccess:");
                for (UploadConfigRes res : results) {
                    String key = res.getKey();
                    switch (key) {
                        case "geoUploadMinTime":
                            // These three values are stored as ints, so the server must send them
                            // as numeric strings, for example "30"; any other text throws
                            // NumberFormatException.
                            SPUtils.getInstance().put("geoUploadMinTime", Integer.parseInt(res.getValue()));
                            break;
                        case "geoFetchMinTime":
                            SPUtils.getInstance().put("geoFetchMinTime", Integer.parseInt(res.getValue()));
                            break;
                        case "geoFetchMinDistance":
                            SPUtils.getInstance().put("geoFetchMinDistance", Integer.parseInt(res.getValue()));
                            break;
                        case "loyalTest001":
                            SPUtils.getInstance().put("loyalTest001", res.getValue());
                            break;
                        case "tutorialUrl":
                            SPUtils.getInstance().put("tutorialUrl", res.getValue());
                            break;
                        case "shareUrl":
                            SPUtils.getInstance().put("shareUrl", res.getValue());
                            break;
                        case "onlineServiceUrl":
                            SPUtils.getInstance().put("onlineServiceUrl", res.getValue());
                            break;
                        case "strategy001":
                            SPUtils.getInstance().put("strategy001", res.getValue());
                            break;
                        case "payment_callback_issue":
                            // The plain value and the extra's text and contact fields are stored
                            // under separate suffixed keys; the extra fields are written only when
                            // extra is present.
                            SPUtils.getInstance().put("payment_callback_issue_value", res.getValue());
                            if (res.getExtra() != null) {
                                String text = res.getExtra().getText();
                                String qq = res.getExtra().getQq();
                                SPUtils.getInstance().put("payment_callback_issue_text", text);
                                SPUtils.getInstance().put("payment_callback_issue_qq", qq);
                            }
                            break;
                        case "freetrail":
                            SPUtils.getInstance().put("freetrail_value", res.getValue());
                            break;
                        case "show_customer_service":
                            UserManager.getInstance().setShow_customer_service(res.getValue());
                            break;
                        case "toast_no_pay":
                            // Entries whose settings sit in the extra object are skipped entirely
                            // when extra is null, so the previously stored values stay in place.
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("toast_no_pay_text", res.getExtra().getText());
                                SPUtils.getInstance().put("toast_no_pay_title", res.getExtra().getTitle());
                            }
                            break;
                        case "accept_invite_tips":
                            if (res.getExtra() != null) {
                                String text_invite = res.getExtra().getText();
                                SPUtils.getInstance().put("accept_invite_tips_text", text_invite);
                            }
                            break;
                        case "official_website":
                            SPUtils.getInstance().put("official_website", res.getValue());
                            break;
                        case "login_first":
                            UserManager.getInstance().setLoginFirst(res.getValue());
                            break;
                        case "wechatpay_appid":
                            SPUtils.getInstance().put("wechatpay_appid", res.getValue());
                            break;
                        case "location_tips":
                            if (res.getExtra() != null) {
                                UserManager.getInstance().setLocation_tips(res.getExtra().getText());
                            }
                            break;
                        case "query_date_limit_tips":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("query_date_limit_tips_text", res.getExtra().getText());
                            }
                            break;
                        case "vip_banner":
                            //lottie
                            if (res.getExtra() != null) {
                                // Joins the lottie names into one comma-separated string:
                                // ["a","b"] becomes "a,b," and then "a,b" after the trailing comma
                                // is trimmed. An empty array gives "", which is not stored, so the
                                // previous value remains.
                                String[] lottie = res.getExtra().getLottie();
                                StringBuilder builder = new StringBuilder();
                                for (String s : lottie) {
                                    builder.append(s);
                                    builder.append(",");
                                }
                                String temp = builder.toString();
                                if (temp.endsWith(",")) {
                                    temp = temp.substring(0, temp.length() - 1);
                                }
                                if (!TextUtils.isEmpty(temp)) {
                                    SPUtils.getInstance().put("vip_banner_lottie", temp);
                                }
                            }

                            break;
                        case "vip":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("vip_title", res.getExtra().getTitle());
                                SPUtils.getInstance().put("vip_subtitle", res.getExtra().getSubtitle());
                                SPUtils.getInstance().put("vip_desc", res.getExtra().getDesc());
                                SPUtils.getInstance().put("vip_footer", res.getExtra().getFooter());
                            }

                            break;
                        case "toast_tips2":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("toast_tips2_title", res.getExtra().getTitle());
                                SPUtils.getInstance().put("toast_tips2_htmlUrl", res.getExtra().getHtmlUrl());
                                // Stored as a boolean, unlike the text fields around it, so
                                // readers must use getBoolean for this key.
                                SPUtils.getInstance().put("toast_tips2_forceRead", res.getExtra().isForceRead());
                                SPUtils.getInstance().put("toast_tips2_forceTips", res.getExtra().getForceTips());
                            }

                            break;
                        case "invite_tips":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("invite_tips_text", res.getExtra().getText());
                            }

                            break;
                        case "geo_permission_consent":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("geo_permission_consent_text", res.getExtra().getText());
                            }

                            break;
                        case "delete_account_warning":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("delete_account_warning_text", res.getExtra().getText());
                            }

                            break;
                        case "delete_account_tips":
                            if (res.getExtra() != null) {
                                // Takes the extra's title, not its text, for this key.
                                SPUtils.getInstance().put("delete_account_tips_text", res.getExtra().getTitle());
                            }

                            break;
                        case "unlock_tips":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("unlock_tips_text", res.getExtra().getText());
                            }

                            break;
                        case "oneclicklogin_welcome":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("oneclicklogin_welcome_title", res.getExtra().getTitle());
                                SPUtils.getInstance().put("oneclicklogin_welcome_desc", res.getExtra().getDesc());
                            }

                            break;
                        case "setting_guide_url":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("setting_guide_url", res.getExtra().getUrl());
                            }

                            break;
                        case "login_welcome":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("login_welcome_title", res.getExtra().getTitle());
                                SPUtils.getInstance().put("login_welcome_desc", res.getExtra().getDesc());
                            }

                            break;
                        case "toast_tips_disagree":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("toast_tips_disagree", res.getExtra().getText());
                            }

                            break;
                        case "urls":
                            if (res.getExtra() != null) {
                                SPUtils.getInstance().put("url_privacy_agreement", res.getExtra().getPrivacy_agreement());
                                SPUtils.getInstance().put("url_private_protocal", res.getExtra().getPrivate_protocal());
                                SPUtils.getInstance().put("url_membership_protocal", res.getExtra().getMembership_protocal());
                                SPUtils.getInstance().put("url_disclaimer", res.getExtra().getDisclaimer());
                            }
                            break;
                        case "geo_permission_request":
                            if (res.getExtra() != null) {
                                // The server sends an int flag; only the value 1 maps to true, and
                                // any other value stores false.
                                boolean isAlway = res.getExtra().getAlways() == 1;
                                Log.e(TAG, "alwaysShowGeoPermission: " + isAlway);
                                SPUtils.getInstance().put("always_show_geo_permission", isAlway);
                            }
                            break;
                    }
                }
            }
        });

    }


    /**
     * Asks for permission-setting guidance matched to this device, sending the lowercased brand
     * and the Android release string.
     */
    private void getGuidance() {
        Map<String, Object> param = new HashMap<>();
        param.put("mobile", Build.BRAND.toLowerCase());
        param.put("version", Build.VERSION.RELEASE);
        HttpHelper.getApiService().getGuidance(param).enqueue(new ApiCallBack<List<PermissionSettingRes>>() {
            @Override
            public void onSuccess(List<PermissionSettingRes> list) {
                // The loading dialog is closed only on success; the failure path here just calls
                // the superclass.
                LoadDialogUtils.closeDialog();
                // An empty list leaves any previously stored guidance unchanged; a non-empty list
                // replaces it with its Gson JSON form.
                if (list.size() > 0) {
                    SPUtils.getInstance().put("guidance", new Gson().toJson(list));
                }
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);

            }
        });
    }

}
