/*
 * Emergency alarm screen in which every tap first passes login and VIP checks in onClick. The send
 * button chains two requests: getContact runs first, and only when it returns at least one
 * emergency contact does sendSOSRequest follow; with no contacts a dialog offers
 * AddContactDialogFragment. Other entries open the recording alarm, disguised voice and disguised
 * call screens, and the public uploadContact posts a phone and relationship behind a loading
 * dialog. Each step sends Umeng events, and the send and add-contact taps also record user actions
 * through UACollector.
 */
package com.priralio.tanshu.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.UserActionReq;
import com.priralio.tanshu.bean.response.BaseRes;
import com.priralio.tanshu.bean.response.ContactRes;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.dialog.AddContactDialogFragment;
import com.priralio.tanshu.util.LoadDialogUtils;
import com.priralio.tanshu.util.UACollector;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * sos页面
 */
public class SOSActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_add;
    private TextView tv_alarm;
    private TextView tv_voice;
    private TextView tv_call;
    private TextView tv_help;
    private Button btn_now_send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sos_layout);
        MobclickAgent.onEvent(mActivity, "sos");
        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        initToolBar(toolbar, "紧急报警");
        btn_now_send = findViewById(R.id.btn_now_send);
        ll_add = findViewById(R.id.ll_add);

        tv_alarm = findViewById(R.id.tv_alarm);
        tv_voice = findViewById(R.id.tv_voice);
        tv_call = findViewById(R.id.tv_call);
        tv_help = findViewById(R.id.tv_help);

        btn_now_send.setOnClickListener(this);
        ll_add.setOnClickListener(this);
        tv_alarm.setOnClickListener(this);
        tv_voice.setOnClickListener(this);
        tv_call.setOnClickListener(this);
        tv_help.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // When either base-class check returns false the click is dropped; thanks to the
        // short-circuit, checkIsVip is not called at all if the login check fails.
        if(!checkIsLogin(true) || !checkIsVip(null)){
            return;
        }

        switch (v.getId()) {
            case R.id.btn_now_send:
                // This only starts the chain, since the alarm itself is sent from getContact's
                // success callback; the user action below is recorded at once, before either
                // request finishes.
                getContact();
                UserActionReq.Data data = new UserActionReq.Data(System.currentTimeMillis(), "sos_btn_now_send_click", "sos_btn_now_send", "click", "sos");
                UACollector.Companion.getInstance().sendUserAction(data);
                break;
            case R.id.ll_add:
                MobclickAgent.onEvent(mActivity, "sos_add_contact");
                // The same dialog that showNoContactDialog offers when the contact list is empty.
                AddContactDialogFragment fragment = AddContactDialogFragment.newInstance();
                fragment.show(getSupportFragmentManager(), "AddContactDialogFragment");
                UserActionReq.Data data2 = new UserActionReq.Data(System.currentTimeMillis(), "sos_add_contact_btn_click", "sos_contact_btn", "click", "sos");
                UACollector.Companion.getInstance().sendUserAction(data2);
                break;
            case R.id.tv_alarm:
                //录音报警
                startActivity(new Intent(mActivity, AlarmActivity.class));
                break;
            case R.id.tv_voice:
                //录音伪装
                startActivity(new Intent(mActivity, DisguisedVoiceActivity.class));
                break;
            case R.id.tv_call:
                //伪装来电
                startActivity(new Intent(mActivity, DisguisedCallActivity.class));
                break;
            case R.id.tv_help:
                break;
            default:
                break;
        }
    }

    //发送求救请求
    private void sendSOSRequest() {

        // A fresh analytics map for each send; the outcome is added as status before the
        // sos_send_now event is sent.
        Map<String, Object> map = getStringObjectMap();

        HttpHelper.getApiService().sendSOSRequest().enqueue(new ApiCallBack<BaseRes>() {
            @Override
            public void onSuccess(BaseRes baseRes) {
                // Success and failure each show a toast built from its own layout rather than
                // plain text.
                View view = getLayoutInflater().inflate(R.layout.layout_send_success, null);
                ToastUtils.getDefaultMaker().show(view);
                map.put("status", "onSuccess");
                MobclickAgent.onEventObject(mActivity, "sos_send_now", map);
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);
                View view = getLayoutInflater().inflate(R.layout.layout_send_fail, null);
                ToastUtils.getDefaultMaker().show(view);
                map.put("status", "onFail");
                MobclickAgent.onEventObject(mActivity, "sos_send_now", map);
            }
        });
    }

    /**
     * 上传求救联系人
     */
    public void uploadContact(String phone, String relationship) {
        // The loading dialog is closed in both callbacks; on failure ApiCallBack's default onFail
        // runs first.
        LoadDialogUtils.showLoadingDialog(mActivity, "提交中");
        Map<String, String> request = new HashMap<>();
        request.put("phone", phone);
        request.put("relationship", relationship);

        HttpHelper.getApiService().uploadSOSContact(request).enqueue(new ApiCallBack<BaseRes>() {
            @Override
            public void onSuccess(BaseRes baseRes) {
                LoadDialogUtils.closeDialog();
                // Shows the message text returned by the server.
                ToastUtils.showShort(baseRes.getMessage());
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);
                LoadDialogUtils.closeDialog();
            }
        });
    }

    //获取联系人信息
    private void getContact() {
        // This dialog covers only the contact lookup and is closed before sendSOSRequest, which
        // shows none of its own.
        LoadDialogUtils.showLoadingDialog(mActivity, "发送中");

        Map<String, Object> map = getStringObjectMap();

        HttpHelper.getApiService().getSOSContact().enqueue(new ApiCallBack<List<ContactRes>>() {
            @Override
            public void onSuccess(List<ContactRes> contactRes) {
                LoadDialogUtils.closeDialog();
                map.put("status", "onSuccess");
                // A null list and an empty list both count as no contacts; sos_send_contact
                // carries the onSuccess status in both branches, and only the follow-up step
                // differs.
                if (contactRes != null && contactRes.size() > 0) {
                    MobclickAgent.onEventObject(mActivity, "sos_send_contact", map);
                    sendSOSRequest();
                } else {
                    MobclickAgent.onEventObject(mActivity, "sos_send_contact", map);
                    showNoContactDialog();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);
                LoadDialogUtils.closeDialog();
                map.put("status", "onFail");
                MobclickAgent.onEventObject(mActivity, "sos_send_contact", map);
            }
        });
    }

    /**
     * Each button dismisses this dialog first, so opening the add-contact fragment leaves no
     * dialog behind it.
     */
    private void showNoContactDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity, R.style.MyDialogStyle).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_no_contact, null);
        view.findViewById(R.id.iv_close).setOnClickListener(v -> alertDialog.dismiss());
        view.findViewById(R.id.btn_add).setOnClickListener(v -> {
            alertDialog.dismiss();
            AddContactDialogFragment fragment = AddContactDialogFragment.newInstance();
            fragment.show(getSupportFragmentManager(), "AddContactDialogFragment");
        });
        alertDialog.setView(view);
        alertDialog.show();
    }
}
