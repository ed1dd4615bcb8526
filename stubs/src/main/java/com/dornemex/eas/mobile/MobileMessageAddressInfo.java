package com.dornemex.eas.mobile;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.eas.basedata.org.CtrlUnitInfo;

/**
 * Stand-in for the host's address of an outgoing SMS (table T_MO_MOMSGADDRESS): receiving user,
 * number and its kind, sending number, sending org and its control unit.
 */
public class MobileMessageAddressInfo extends AbstractObjectValue {
    public void setReceiveBizUser(UserInfo user) {
        put("receiveBizUser", user);
    }

    public String getReceiveMobileNumber() {
        return getString("receiveMobileNumber");
    }

    public void setReceiveMobileNumber(String number) {
        setString("receiveMobileNumber", number);
    }

    public void setReceiveCellNumberType(CellphoneNumberTypeEnum type) {
        put("receiveCellNumberType", type);
    }

    public String getSendMobileNumber() {
        return getString("sendMobileNumber");
    }

    public void setSendOrgId(String orgId) {
        setString("sendOrgId", orgId);
    }

    public void setCU(CtrlUnitInfo cu) {
        put("CU", cu);
    }

    public BOSObjectType getBOSType() {
        return new BOSObjectType("6A1E5D0C");
    }
}
