/*
 * Result of binding a phone: the bound phone, with the session token and refid.
 */
package com.priralio.tanshu.bean.response;

public class BindPhoneRes {
    private String phone;
    private String token;
    private String refid;

    public String getPhone() {
        return phone;
    }

    public String getToken() {
        return token;
    }

    public String getRefid() {
        return refid;
    }
}
