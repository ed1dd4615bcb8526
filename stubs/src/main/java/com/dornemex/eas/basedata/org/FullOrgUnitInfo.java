package com.dornemex.eas.basedata.org;

import com.dornemex.bos.dao.AbstractObjectValue;

/**
 * Stand-in for the host's org unit (table T_ORG_BASEUNIT); its control unit is the row's FCU.
 */
public class FullOrgUnitInfo extends AbstractObjectValue {
    public CtrlUnitInfo getCU() {
        Object cu = get("CU");
        if (cu == null || cu instanceof CtrlUnitInfo) {
            return (CtrlUnitInfo) cu;
        }
        CtrlUnitInfo info = new CtrlUnitInfo();
        info.put("id", cu.toString());
        return info;
    }
}
