package com.dornemex.eas.mobile;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.eas.basedata.org.CtrlUnitInfo;

/**
 * Stand-in for the host's address of an outgoing mail (table T_MO_EMAILADDRESS): to, cc, bcc,
 * the receiving user, the sending org and its control unit.
 */
public class EmailAddressInfo extends AbstractObjectValue {
    public String getTo() {
        return getString("to");
    }

    public void setTo(String to) {
        setString("to", to);
    }

    public String getCc() {
        return getString("cc");
    }

    public void setCc(String cc) {
        setString("cc", cc);
    }

    public String getBcc() {
        return getString("bcc");
    }

    public void setBcc(String bcc) {
        setString("bcc", bcc);
    }

    public void setReceiveBizUser(UserInfo user) {
        put("receiveBizUser", user);
    }

    public void setSendOrgId(String orgId) {
        setString("sendOrgId", orgId);
    }

    public void setCU(CtrlUnitInfo cu) {
        put("CU", cu);
    }

    public BOSObjectType getBOSType() {
        return new BOSObjectType("6A1E5D0B");
    }
}
