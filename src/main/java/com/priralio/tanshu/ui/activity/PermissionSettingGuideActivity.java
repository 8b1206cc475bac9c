/*
 * Shows step-by-step instructions for a system setting, chosen by the "type" string extra, under a
 * translucent status bar; the confirm button just closes the screen. onCreate passes its launch
 * intent through onNewIntent, so a first launch and a later redelivered intent fill the title and
 * description the same way.
 */
package com.priralio.tanshu.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;

import java.util.Locale;

public class PermissionSettingGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, hence the version check; #80000000 is black
        // at half opacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor("#80000000"));
        }
        setContentView(R.layout.activity_permission_setting_guide);
        findViewById(R.id.btn_confirm).setOnClickListener(v -> finish());
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first so getIntent below, and any later call, returns the newest intent
        // instead of the one that started the activity.
        setIntent(intent);
        super.onNewIntent(intent);
        intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String type = intent.getStringExtra("type");
        TextView title = findViewById(com.chuangao.airtag.R.id.tv_title);
        TextView des = findViewById(R.id.tv_des);
        // A type that matches no case leaves the layout's default text in place.
        switch (type) {
            case "run_background": {
                title.setText("请按照以下步骤操作");
                String appName = getString(R.string.app_name);
                // The app name fills both placeholders, so steps 1 and 2 name the same entry.
                des.setText(String.format(Locale.CHINA,
                        "1、在列表中找到【%s】\n2、关闭【%s】自动管理\n" +
                                "3、将手动管理中【允许自启动】、【允许后台活动】等选项全部打开", appName, appName));
            }
            break;
            case "save_battery": {
                title.setText("请确保【省电模式】、【超级省电】处于关闭状态");
                des.setText("已经关闭可以直接返回忽略");
            }
            break;
            case "battery_warning": {
                title.setText("请按照以下步骤操作");
                des.setText("1、点击耗电详情（不能点击则忽略）\n2、关闭高耗电提醒");
            }
            break;
            default:
                break;
        }
    }
}
