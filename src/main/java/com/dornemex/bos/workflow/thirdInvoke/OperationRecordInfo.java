/*
 * A plain bean with no logic. As WfInvokeTool.getOperationRecord fills it, each field comes from
 * one T_WFR_OPTION row joined with its operator.
 */
package com.dornemex.bos.workflow.thirdInvoke;

/**
 * One operation on a process (submit, jump, kick back ...): the process, its type, who did it,
 * when, the result and the opinion.
 */
public class OperationRecordInfo {
    private String procInstId;
    /**
     * The raw FTYPE value, not translated.
     */
    private String operationType;
    /**
     * The operator's user name; null when no user matches the row's person.
     */
    private String operator;
    /**
     * Text in yyyy-MM-dd HH:mm:ss form, or null.
     */
    private String operationTime;
    private String result;
    /**
     * The option column of the context's language, or the plain FOPTION when that one is null.
     */
    private String opinion;

    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(String operationTime) {
        this.operationTime = operationTime;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }
}
