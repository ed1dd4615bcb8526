/*
 * Holds one approval button of a mail: its label, a boolean result flag, the opinion and content
 * it carries, and two style strings. getHalfNidInfo joins the flag, opinion and content with "&"
 * in that fixed order.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

public class MailBtn {

    private String btnName;

    private String btnHandlerContent;

    private String btnHandlerOpinion;

    /**
     * Defaults to false until set; getHalfNidInfo writes it as "true" or "false".
     */
    private boolean approveResult;

    private String btnStyle;

    private String btnLinkStyle;

    public String getBtnName() {
        return btnName;
    }

    public MailBtn setBtnName(String btnName) {
        this.btnName = btnName;
        return this;
    }

    public String getBtnHandlerContent() {
        return btnHandlerContent;
    }

    public MailBtn setBtnHandlerContent(String btnHandlerContent) {
        this.btnHandlerContent = btnHandlerContent;
        return this;
    }

    public String getBtnHandlerOpinion() {
        return btnHandlerOpinion;
    }

    public MailBtn setBtnHandlerOpinion(String btnHandlerOpinion) {
        this.btnHandlerOpinion = btnHandlerOpinion;
        return this;
    }

    public boolean isApproveResult() {
        return approveResult;
    }

    public MailBtn setApproveResult(boolean approveResult) {
        this.approveResult = approveResult;
        return this;
    }

    /**
     * Builds "flag&opinion&content"; for example, true, "agree" and "ok" give "true&agree&ok".
     * StringBuilder appends a null field as the text "null", and no value is escaped, so an "&"
     * inside the opinion or content cannot be told apart from a separator.
     */
    public String getHalfNidInfo() {
        return new StringBuilder(String.valueOf(approveResult)).append("&")
                .append(btnHandlerOpinion).append("&")
                .append(btnHandlerContent).toString();
    }

    public String getBtnStyle() {
        return btnStyle;
    }

    public MailBtn setBtnStyle(String btnStyle) {
        this.btnStyle = btnStyle;
        return this;
    }

    public String getBtnLinkStyle() {
        return btnLinkStyle;
    }

    public MailBtn setBtnLinkStyle(String btnLinkStyle) {
        this.btnLinkStyle = btnLinkStyle;
        return this;
    }
}
