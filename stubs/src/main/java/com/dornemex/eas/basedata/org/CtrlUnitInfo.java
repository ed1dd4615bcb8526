package com.dornemex.eas.basedata.org;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

/**
 * Stand-in for the host's control unit (table T_ORG_CTRLUNIT).
 */
public class CtrlUnitInfo extends AbstractObjectValue {
    public String getName() {
        return getString("name");
    }

    public BOSObjectType getBOSType() {
        return new BOSObjectType("011AE0C3");
    }
}
