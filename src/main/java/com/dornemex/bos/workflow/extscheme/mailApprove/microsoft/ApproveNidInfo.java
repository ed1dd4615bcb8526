package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

/**
 * The decrypted nid of an approval reply: the pre nid info that EmailApproveHandler builds
 * (data center, agent id, assignment id, bill id, receiver user id) and the button's half
 * (approve result, handler opinion, handler content), joined by "&" in that order. The content,
 * the last field, keeps any further "&".
 */
public class ApproveNidInfo {
    private String dc;
    private String fid;
    private String assignId;
    private String billId;
    private String userId;
    private String approveResult;
    private String handlerOpinion;
    private String handlerContent;

    public ApproveNidInfo() {
    }

    public ApproveNidInfo(String nid) {
        String[] v = nid.split("&", 8);
        this.dc = v[0];
        this.fid = v[1];
        this.assignId = v[2];
        this.billId = v[3];
        this.userId = v[4];
        this.approveResult = v[5];
        this.handlerOpinion = v[6];
        this.handlerContent = v[7];
    }

    public String getDc() {
        return dc;
    }

    public String getFid() {
        return fid;
    }

    public String getAssignId() {
        return assignId;
    }

    public void setAssignId(String assignId) {
        this.assignId = assignId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getUserId() {
        return userId;
    }

    public String getApproveResult() {
        return approveResult;
    }

    public String getHandlerOpinion() {
        return handlerOpinion;
    }

    public String getHandlerContent() {
        return handlerContent;
    }
}
