package com.priralio.tanshu.bean;

import java.util.List;

/**
 * User actions sent to the server in one request, with the refid of the user who made them.
 */
public class UserActionReq {
    private String userRefId;
    private List<Data> actions;

    public UserActionReq(String userRefId, List<Data> actions) {
        this.userRefId = userRefId;
        this.actions = actions;
    }

    public static class Data {
        private long time;
        private String event;
        private String element;
        private String action;
        private String page;

        public Data(long time, String event, String element, String action, String page) {
            this.time = time;
            this.event = event;
            this.element = element;
            this.action = action;
            this.page = page;
        }
    }
}
