/*
 * Request body for login, visitor login and account cancel. It has setters only, so the fields
 * reach the server only through serialization. Fields left unset stay null.
 */
package com.priralio.tanshu.bean.reqest;

public class LoginReq {
    /**
     * phone and code are the SMS-login inputs; BaseActivity.visitorLogin leaves them unset and
     * fills the device fields instead.
     */
    private String phone;
    private String code;
    private String channel;
    private String oaid;
    private String imei;
    private String default_imei;
    private String mac;
    private String ip;
    private String ua;
    private String androidid;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setDefault_imei(String default_imei) {
        this.default_imei = default_imei;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public void setAndroidid(String androidid) {
        this.androidid = androidid;
    }
}
