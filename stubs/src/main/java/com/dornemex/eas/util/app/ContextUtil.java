package com.dornemex.eas.util.app;

import com.dornemex.bos.Context;
import com.dornemex.eas.base.permission.UserInfo;

/**
 * Stand-in for the host's context helper: the current user is the context's caller.
 */
public final class ContextUtil {
    private ContextUtil() {
    }

    public static UserInfo getCurrentUserInfo(Context ctx) {
        UserInfo user = new UserInfo();
        user.put("id", ctx.getCaller() == null ? null : ctx.getCaller().toString());
        return user;
    }
}
