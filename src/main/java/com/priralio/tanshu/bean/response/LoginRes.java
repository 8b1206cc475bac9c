/*
 * Answer to login and login/visitor: the session token and user refid.
 */
package com.priralio.tanshu.bean.response;

public class LoginRes {
    private String token;
    private String refid;

    public String getToken() {
        return token;
    }

    public String getRefid() {
        return refid;
    }
}
