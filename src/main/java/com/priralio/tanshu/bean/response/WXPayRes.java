/*
 * Order answer from orders/wechatpay: the fields a WeChat pay request needs, plus order_refid.
 */
package com.priralio.tanshu.bean.response;

import com.google.gson.annotations.SerializedName;

public class WXPayRes {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    /**
     * package is a Java keyword, so SerializedName maps the JSON key "package" to packageX.
     */
    @SerializedName("package")
    private String packageX;
    private String sign;
    /**
     * Comes back in PayResp.extData, where WXPayEntryActivity.onResp uses it to choose between the
     * course branch and the VIP branch.
     */
    private String extData;
    private String order_refid;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPackageX() {
        return packageX;
    }

    public String getSign() {
        return sign;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public String getOrder_refid() {
        return order_refid;
    }

    public void setOrder_refid(String order_refid) {
        this.order_refid = order_refid;
    }
}
