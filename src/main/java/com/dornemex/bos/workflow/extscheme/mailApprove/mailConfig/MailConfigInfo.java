package com.dornemex.bos.workflow.extscheme.mailApprove.mailConfig;

import com.dornemex.bos.util.encryptalgorithm.DesCrypto;

/**
 * The approval mail configuration (t_wfr_mailconf, key "approve"). Its secret and mailbox
 * address are stored encrypted with the host's DES key, the same DesCrypto that encrypts the
 * reply nids.
 */
public class MailConfigInfo {
    public static String decrypt(String value) throws Exception {
        return new DesCrypto().decrypt(null, value);
    }
}
