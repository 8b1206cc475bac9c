/*
 * The loyalty-test config, loaded by getZzcsConfig from a full URL rather than from a path on the
 * host. Every class here is Serializable, so the whole object, lists included, can be passed
 * between screens in an Intent. Questions hold options, each option has a score, and results cover
 * score ranges.
 */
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

    public List<QuestionBean> getQuestions() {
        return questions;
    }

    public List<ResultBean> getResults() {
        return results;
    }

    public static class IntroConfigBean implements Serializable {
        private String mainTitle;
        private String secondaryTitle;
        private String introText;
        private String unlockButtonText;
        /**
         * The price is text and is shown as given; it is not parsed as a number.
         */
        private String price;
        private String unlockTextTip;
        /**
         * Also text, shown next to price.
         */
        private String originalPrice;

        public String getMainTitle() {
            return mainTitle;
        }

        public String getSecondaryTitle() {
            return secondaryTitle;
        }

        public String getIntroText() {
            return introText;
        }

        public String getUnlockButtonText() {
            return unlockButtonText;
        }

        public String getPrice() {
            return price;
        }

        public String getUnlockTextTip() {
            return unlockTextTip;
        }

        public String getOriginalPrice() {
            return originalPrice;
        }
    }

    public static class QuestionBean implements Serializable {
        private String title;
        private List<OptionBean> options;

        public String getTitle() {
            return title;
        }

        /**
         * Has a setter, so a loaded title can be replaced before display.
         */
        public void setTitle(String title) {
            this.title = title;
        }

        public List<OptionBean> getOptions() {
            return options;
        }
    }

    public static class OptionBean implements Serializable {
        private String text;
        /**
         * This option's points; a score is later matched against the ranges in results.
         */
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
    }

    public static class ResultBean implements Serializable {
        /**
         * With maxScore, this bounds a result; for example, a score of 12 falls in a result with
         * minScore 10 and maxScore 15.
         */
        private int minScore;
        private int maxScore;
        private String title;
        private String desc;

        public int getMinScore() {
            return minScore;
        }

        public int getMaxScore() {
            return maxScore;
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
    }
}
