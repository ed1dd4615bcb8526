package com.dornemex.eas.mobile;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

/**
 * Stand-in for the host's received SMS (table T_MO_RECEIVEMOMSG): sender, content, the user it
 * came from, how it was handled, and the sent SMS it answers (parentMsg).
 */
public class ReceiveMobileMessageInfo extends AbstractObjectValue {
    public SendMobileMessageInfo getParentMsg() {
        Object parent = get("parentMsg");
        if (parent == null || parent instanceof SendMobileMessageInfo) {
            return (SendMobileMessageInfo) parent;
        }
        SendMobileMessageInfo info = new SendMobileMessageInfo();
        info.put("id", parent.toString());
        return info;
    }

    public void setParentMsg(SendMobileMessageInfo parent) {
        put("parentMsg", parent);
    }

    public BOSObjectType getBOSType() {
        return new BOSObjectType("6A1E5D0E");
    }
}
