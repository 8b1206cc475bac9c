/*
 * Builds the about screen: it shows the app's version name, a website link that opens in an
 * external browser, and a disclaimer link that opens in the app's own web view. It also logs an
 * analytics event each time the screen is created.
 */
package com.priralio.tanshu.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.priralio.tanshu.BuildConfig;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        TextView tv_version = findViewById(R.id.tv_version);
        TextView tv_website = findViewById(R.id.tv_website);
        TextView tv_app_name = findViewById(R.id.tv_app_name);
        initToolBar(toolbar, getString(R.string.about_tanshu));
        // The version name comes from the build configuration and is formatted into a localized
        // string resource.
        tv_version.setText(getString(R.string.cur_version, BuildConfig.VERSION_NAME));
        MobclickAgent.onEvent(mActivity,"about_tanshu");
        // The stored address is used when one is saved under this key, and the default literal
        // only otherwise; the same value is both shown and opened on click.
        String webSite = SPUtils.getInstance().getString("official_website", "https://www.official-site.example/");
        tv_website.setText(webSite);
        findViewById(R.id.cl_website).setOnClickListener((v)->{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webSite));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
        });
        findViewById(R.id.tv_disclaimer).setOnClickListener((v1 -> {
            Intent intent = new Intent(mActivity, WebViewActivity.class);
            // The disclaimer address is read when the link is clicked, not in onCreate, and the
            // loading indicator is switched off for that page.
            intent.putExtra("extra_url",SPUtils.getInstance().getString("url_disclaimer"));
            intent.putExtra("extra_title","免责声明");
            intent.putExtra("is_show_loading",false);
            startActivity(intent);
        }));
    }
}
