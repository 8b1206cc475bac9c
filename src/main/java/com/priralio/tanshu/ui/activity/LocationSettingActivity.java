/*
 * Shows five rows that lead to system settings or in-app help for keeping location alive in the
 * background. Three rows go through openSettingWithGuide. It starts the settings intent and then
 * PermissionSettingGuideActivity with a "type" extra that names the row, so the guide sits above
 * the settings page. The other two rows open RegularHelpActivity or
 * PermissionSettingDialogFragment.
 */
package com.priralio.tanshu.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.ui.dialog.PermissionSettingDialogFragment;

/**
 * 定位设置: shortcuts to the system settings that keep location running in the background.
 */
public class LocationSettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_setting);
        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        initToolBar(toolbar, "定位设置");
        findViewById(R.id.tv_run_background).setOnClickListener(this);
        findViewById(R.id.tv_save_battery).setOnClickListener(this);
        findViewById(R.id.tv_battery_warning).setOnClickListener(this);
        findViewById(R.id.tv_regular_help).setOnClickListener(this);
        findViewById(R.id.tv_permission_guide).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_run_background:
                // The package: URI built from getPackageName selects this app's own details page.
                openSettingWithGuide(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)), "run_background");
                break;
            case R.id.tv_save_battery:
                openSettingWithGuide(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS), "save_battery");
                break;
            case R.id.tv_battery_warning:
                openSettingWithGuide(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), "battery_warning");
                break;
            case R.id.tv_regular_help:
                startActivity(new Intent(mActivity, RegularHelpActivity.class));
                break;
            case R.id.tv_permission_guide:
                PermissionSettingDialogFragment.newInstance().show(getSupportFragmentManager(), "PermissionSettingDialogFragment");
                break;
        }
    }

    /**
     * The guide opens on top of the system page; it still opens when no app handles the setting.
     */
    private void openSettingWithGuide(Intent setting, String type) {
        try {
            // A device without a matching settings screen throws ActivityNotFoundException here.
            // It is only logged, so control still reaches the guide.
            startActivity(setting);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Started after the settings intent, so the guide lands on top of the stack and is seen
        // first, with the settings page below it.
        Intent guide = new Intent(mActivity, PermissionSettingGuideActivity.class);
        guide.putExtra("type", type);
        startActivity(guide);
    }
}
