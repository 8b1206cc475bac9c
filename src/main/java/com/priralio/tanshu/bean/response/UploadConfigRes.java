/*
 * Maps one element of the array from GET meta (getRestMeta). It has getters only, so every value
 * comes from the response. extra gathers every field that any entry may carry. Fields a given
 * entry lacks keep their Java defaults: null, false or 0.
 */
package com.priralio.tanshu.bean.response;

import com.google.gson.annotations.SerializedName;

/**
 * One meta entry: a key, its value and an optional extra object.
 */
public class UploadConfigRes {
    private String key;
    private String value;
    private ExtraBean extra;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public ExtraBean getExtra() {
        return extra;
    }

    public static class ExtraBean {
        private String text;
        private String qq;
        private String title;
        private String subtitle;
        private String desc;
        private String footer;
        /**
         * lottie is a JSON array of strings.
         */
        private String[] lottie;
        private String htmlUrl;
        /**
         * Stays false unless the entry sets it.
         */
        private boolean forceRead;
        private String forceTips;
        private String url;
        private String privacy_agreement;
        /**
         * Spelled as the JSON key. Renaming the field breaks the mapping unless a SerializedName
         * keeps the key.
         */
        private String private_protocal;
        private String membership_protocal;
        private String disclaimer;
        /**
         * An int, not a boolean, so read it as a number.
         */
        private int always;
        /**
         * default is a Java keyword, so Gson's SerializedName maps the JSON key "default" to
         * defaultX.
         */
        @SerializedName("default")
        private String defaultX;

        public String getText() {
            return text;
        }

        public String getQq() {
            return qq;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getDesc() {
            return desc;
        }

        public String getFooter() {
            return footer;
        }

        public String[] getLottie() {
            return lottie;
        }

        public String getHtmlUrl() {
            return htmlUrl;
        }

        public boolean isForceRead() {
            return forceRead;
        }

        public String getForceTips() {
            return forceTips;
        }

        public String getUrl() {
            return url;
        }

        public String getPrivacy_agreement() {
            return privacy_agreement;
        }

        public String getPrivate_protocal() {
            return private_protocal;
        }

        public String getMembership_protocal() {
            return membership_protocal;
        }

        public String getDisclaimer() {
            return disclaimer;
        }

        public int getAlways() {
            return always;
        }

        public String getDefaultX() {
            return defaultX;
        }
    }
}
