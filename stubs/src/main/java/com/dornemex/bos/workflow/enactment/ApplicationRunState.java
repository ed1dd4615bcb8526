package com.dornemex.bos.workflow.enactment;

/**
 * Stand-in for the host's run mark of an activity definition: how many runs are open, the time
 * of the last mark and a text naming it.
 */
public class ApplicationRunState {
    private String activityDefId;
    private int num;
    private String text;
    private long time;

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
