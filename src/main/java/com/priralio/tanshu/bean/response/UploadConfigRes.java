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

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ExtraBean getExtra() {
        return extra;
    }

    public void setExtra(ExtraBean extra) {
        this.extra = extra;
    }

    public static class ExtraBean {
        private String text;
        private String qq;
        private String title;
        private String subtitle;
        private String desc;
        private String footer;
        private String[] lottie;
        private String htmlUrl;
        private boolean forceRead;
        private String forceTips;
        private String url;
        private String privacy_agreement;
        private String private_protocal;
        private String membership_protocal;
        private String disclaimer;
        private int always;
        @SerializedName("default")
        private String defaultX;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getQq() {
            return qq;
        }

        public void setQq(String qq) {
            this.qq = qq;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getFooter() {
            return footer;
        }

        public void setFooter(String footer) {
            this.footer = footer;
        }

        public String[] getLottie() {
            return lottie;
        }

        public void setLottie(String[] lottie) {
            this.lottie = lottie;
        }

        public String getHtmlUrl() {
            return htmlUrl;
        }

        public void setHtmlUrl(String htmlUrl) {
            this.htmlUrl = htmlUrl;
        }

        public boolean isForceRead() {
            return forceRead;
        }

        public void setForceRead(boolean forceRead) {
            this.forceRead = forceRead;
        }

        public String getForceTips() {
            return forceTips;
        }

        public void setForceTips(String forceTips) {
            this.forceTips = forceTips;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPrivacy_agreement() {
            return privacy_agreement;
        }

        public void setPrivacy_agreement(String privacy_agreement) {
            this.privacy_agreement = privacy_agreement;
        }

        public String getPrivate_protocal() {
            return private_protocal;
        }

        public void setPrivate_protocal(String private_protocal) {
            this.private_protocal = private_protocal;
        }

        public String getMembership_protocal() {
            return membership_protocal;
        }

        public void setMembership_protocal(String membership_protocal) {
            this.membership_protocal = membership_protocal;
        }

        public String getDisclaimer() {
            return disclaimer;
        }

        public void setDisclaimer(String disclaimer) {
            this.disclaimer = disclaimer;
        }

        public int getAlways() {
            return always;
        }

        public void setAlways(int always) {
            this.always = always;
        }

        public String getDefaultX() {
            return defaultX;
        }

        public void setDefaultX(String defaultX) {
            this.defaultX = defaultX;
        }

    }
}
