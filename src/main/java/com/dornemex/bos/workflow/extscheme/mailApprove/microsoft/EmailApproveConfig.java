package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

/**
 * The approval mailbox settings read from t_wfr_mailconf: the Microsoft tenant, the application
 * (client) id and secret, the mailbox address, and the receive time the next inbox query starts
 * after.
 */
public class EmailApproveConfig {
    private final String tenantId;
    private final String clientId;
    private final String secret;
    private final String maillAddr;
    private String lastMailReceiveTime;

    public EmailApproveConfig(String tenantId, String clientId, String secret, String maillAddr) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.secret = secret;
        this.maillAddr = maillAddr;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSecret() {
        return secret;
    }

    public String getMaillAddr() {
        return maillAddr;
    }

    public String getLastMailReceiveTime() {
        return lastMailReceiveTime;
    }

    public void setLastMailReceiveTime(String lastMailReceiveTime) {
        this.lastMailReceiveTime = lastMailReceiveTime;
    }
}
