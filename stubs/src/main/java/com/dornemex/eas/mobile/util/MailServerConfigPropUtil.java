package com.dornemex.eas.mobile.util;

/**
 * Stand-in for the host's mail server settings: the setting "host.mail.oldGateway" (true: mail
 * goes straight through MailUtil, not through the message client).
 */
public final class MailServerConfigPropUtil {
    private MailServerConfigPropUtil() {
    }

    public static boolean isForceEnable4OldGateway() {
        return Boolean.parseBoolean(System.getProperty("host.mail.oldGateway", "false").trim());
    }
}
