/*
 * User config from users/current/config: VIP level, expiry and name; BaseActivity stores it in
 * UserManager.
 */
package com.priralio.tanshu.bean.response;

public class UserConfigInfo {
    private int vip_level;
    private long vip_expired_at;
    private String name;

    public int getVip_level() {
        return vip_level;
    }

    public long getVip_expired_at() {
        return vip_expired_at;
    }

    public String getName() {
        return name;
    }
}
