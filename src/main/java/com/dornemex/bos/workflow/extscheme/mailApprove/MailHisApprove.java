/*
 * Holds one earlier approval step for display in the mail. It records the step name, time,
 * approving user, result text with a numeric result type, and the opinion. Style strings cover the
 * name, the time-and-user pair and the result. Setters return this, so a record can be built in
 * one chained expression.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

public class MailHisApprove {

    private String approveDefName;

    private String approveDefNameStyle;

    /**
     * Kept as a string, so any date formatting happens before it is set.
     */
    private String approveTime;

    private String approveUser;

    /**
     * One style string shared by both approveTime and approveUser.
     */
    private String approveTimeUserStyle;

    private String approveResult;

    /**
     * Integer kept next to the approveResult text; as a boxed type it may be null.
     */
    private Integer resultType;

    private String approveResultStyle;

    /**
     * The opinion has no style field of its own.
     */
    private String approveOpinion;

    public String getApproveDefName() {
        return approveDefName;
    }

    public MailHisApprove setApproveDefName(String approveDefName) {
        this.approveDefName = approveDefName;
        return this;
    }

    public String getApproveDefNameStyle() {
        return approveDefNameStyle;
    }

    public MailHisApprove setApproveDefNameStyle(String approveDefNameStyle) {
        this.approveDefNameStyle = approveDefNameStyle;
        return this;
    }

    public String getApproveTime() {
        return approveTime;
    }

    public MailHisApprove setApproveTime(String approveTime) {
        this.approveTime = approveTime;
        return this;
    }

    public String getApproveUser() {
        return approveUser;
    }

    public MailHisApprove setApproveUser(String approveUser) {
        this.approveUser = approveUser;
        return this;
    }

    public String getApproveTimeUserStyle() {
        return approveTimeUserStyle;
    }

    public MailHisApprove setApproveTimeUserStyle(String approveTimeUserStyle) {
        this.approveTimeUserStyle = approveTimeUserStyle;
        return this;
    }

    public String getApproveResult() {
        return approveResult;
    }

    public MailHisApprove setApproveResult(String approveResult) {
        this.approveResult = approveResult;
        return this;
    }

    public String getApproveResultStyle() {
        return approveResultStyle;
    }

    public MailHisApprove setApproveResultStyle(String approveResultStyle) {
        this.approveResultStyle = approveResultStyle;
        return this;
    }

    public Integer getResultType() {
        return resultType;
    }

    public MailHisApprove setResultType(Integer resultType) {
        this.resultType = resultType;
        return this;
    }

    public String getApproveOpinion() {
        return approveOpinion;
    }

    public MailHisApprove setApproveOpinion(String approveOpinion) {
        this.approveOpinion = approveOpinion;
        return this;
    }
}
