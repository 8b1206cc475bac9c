/*
 * Holds one care request from the list in AllMessageRes; it has getters only, so its fields are
 * filled from the response.
 */
package com.priralio.tanshu.bean;

/**
 * A care request sent to this user. status: -1 refused, 0 pending, 1 accepted, 2 added.
 */
public class MessageItemBean {
    private String refid;
    private long created_at;
    private String comment;
    private int status;
    /**
     * Nested object of the request; phone is its only field that is read.
     */
    private UserBean user;

    public String getRefid() {
        return refid;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String getComment() {
        return comment;
    }

    public int getStatus() {
        return status;
    }

    public UserBean getUser() {
        return user;
    }

    public static class UserBean {
        private String phone;

        public String getPhone() {
            return phone;
        }
    }
}
