package com.priralio.tanshu.bean.response;

import java.io.Serializable;
import java.util.List;

/**
 * Loyalty test: intro texts and prices, the questions and the result for each score range.
 */
public class ZzcsRes implements Serializable {
    private IntroConfigBean introConfig;
    private List<QuestionBean> questions;
    private List<ResultBean> results;

    public IntroConfigBean getIntroConfig() {
        return introConfig;
    }

    public void setIntroConfig(IntroConfigBean introConfig) {
        this.introConfig = introConfig;
    }

    public List<QuestionBean> getQuestions() {
        return questions;
    }

    public void setQuestions(List<QuestionBean> questions) {
        this.questions = questions;
    }

    public List<ResultBean> getResults() {
        return results;
    }

    public void setResults(List<ResultBean> results) {
        this.results = results;
    }

    public static class IntroConfigBean implements Serializable {
        private String mainTitle;
        private String secondaryTitle;
        private String introText;
        private String unlockButtonText;
        private String price;
        private String unlockTextTip;
        private String originalPrice;

        public String getMainTitle() {
            return mainTitle;
        }

        public void setMainTitle(String mainTitle) {
            this.mainTitle = mainTitle;
        }

        public String getSecondaryTitle() {
            return secondaryTitle;
        }

        public void setSecondaryTitle(String secondaryTitle) {
            this.secondaryTitle = secondaryTitle;
        }

        public String getIntroText() {
            return introText;
        }

        public void setIntroText(String introText) {
            this.introText = introText;
        }

        public String getUnlockButtonText() {
            return unlockButtonText;
        }

        public void setUnlockButtonText(String unlockButtonText) {
            this.unlockButtonText = unlockButtonText;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getUnlockTextTip() {
            return unlockTextTip;
        }

        public void setUnlockTextTip(String unlockTextTip) {
            this.unlockTextTip = unlockTextTip;
        }

        public String getOriginalPrice() {
            return originalPrice;
        }

        public void setOriginalPrice(String originalPrice) {
            this.originalPrice = originalPrice;
        }

    }

    public static class QuestionBean implements Serializable {
        private String title;
        private List<OptionBean> options;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<OptionBean> getOptions() {
            return options;
        }

        public void setOptions(List<OptionBean> options) {
            this.options = options;
        }

    }

    public static class OptionBean implements Serializable {
        private String text;
        private int score;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

    }

    public static class ResultBean implements Serializable {
        private int minScore;
        private int maxScore;
        private String title;
        private String desc;

        public int getMinScore() {
            return minScore;
        }

        public void setMinScore(int minScore) {
            this.minScore = minScore;
        }

        public int getMaxScore() {
            return maxScore;
        }

        public void setMaxScore(int maxScore) {
            this.maxScore = maxScore;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

    }
}
