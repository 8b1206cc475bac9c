package com.priralio.tanshu.bean;

/**
 * A row of the stay-point sheet: type 1 a stay, type 2 the way between two stays.
 */
public class ArrestPointBean {
    private int type;
    private long startTime;
    private long endTime;
    private String title;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
