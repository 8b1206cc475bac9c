package com.priralio.tanshu.bean.response;

public class UserConfigInfo {
    private int vip_level;
    private long vip_expired_at;
    private String name;

    public int getVip_level() {
        return vip_level;
    }

    public void setVip_level(int vip_level) {
        this.vip_level = vip_level;
    }

    public long getVip_expired_at() {
        return vip_expired_at;
    }

    public void setVip_expired_at(long vip_expired_at) {
        this.vip_expired_at = vip_expired_at;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
