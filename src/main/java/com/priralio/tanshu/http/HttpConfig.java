package com.priralio.tanshu.http;

import com.blankj.utilcode.util.SPUtils;

import java.util.Locale;

/**
 * Server addresses. APP_HOST is the stored "domain" (or the default one) and HOST its REST root;
 * both are rewritten when the domain config names a new portal.
 */
public class HttpConfig {

    public static String APP_HOST = SPUtils.getInstance().getString("domain", getDefaultDomain());

    public static String HOST = String.format(Locale.CHINA, "%s/rest/", APP_HOST);

    public static String getDefaultDomain() {
        return "https://api.tanshu.example";
    }

    /**
     * The domain config, served beside the portal it names.
     */
    public static String getDomain() {
        return APP_HOST + "/domain/config.json";
    }
}
