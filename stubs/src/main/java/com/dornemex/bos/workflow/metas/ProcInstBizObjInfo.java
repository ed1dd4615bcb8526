package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.dao.AbstractObjectValue;

/**
 * Stand-in for the host's process-bill link: a row of T_WFR_PROCINSTBIZOBJ (process instance,
 * bill id, bill type).
 */
public class ProcInstBizObjInfo extends AbstractObjectValue {
    public String getProcInstId() {
        return getString("procInstId");
    }
}
