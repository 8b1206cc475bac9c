package com.priralio.tanshu.bean;

/**
 * A care request sent to this user. status: -1 refused, 0 pending, 1 accepted, 2 added.
 */
public class MessageItemBean {
    private String refid;
    private long created_at;
    private String comment;
    private int status;
    private UserBean user;

    public String getRefid() {
        return refid;
    }

    public void setRefid(String refid) {
        this.refid = refid;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    public static class UserBean {
        private String phone;

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
