package com.dornemex.eas.mobile.msg;

import com.dornemex.eas.common.EASBizException;

/**
 * Stand-in for the host's gateway error: a message that cannot be sent, with its reason.
 */
public class MobileConnectException extends EASBizException {
    public static final String USER_NOT_LOIGN = "The receiver has no mobile number.";
    public static final String USER_NOT_LOIGN_EMAIL = "The receiver has no e-mail address.";

    public MobileConnectException(String reason) {
        super(reason);
    }
}
