/*
 * One entry from GET guidance: a title, its description and a url to open.
 */
package com.priralio.tanshu.bean.response;

public class PermissionSettingRes {
    private String title;
    private String desc;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }
}
