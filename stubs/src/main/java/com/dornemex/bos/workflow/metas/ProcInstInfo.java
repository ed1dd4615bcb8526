package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.host.EntityTable;

/**
 * Stand-in for the host's process instance entity: a row of T_WFR_PROCINST (key FPROCINSTID);
 * one bound to its data center can be written back (record).
 */
public class ProcInstInfo extends AbstractObjectValue {
    private transient Context ctx;

    public void bind(Context ctx) {
        this.ctx = ctx;
    }

    public void record() throws BOSException {
        new EntityTable<ProcInstInfo>("T_WFR_PROCINST", ProcInstInfo.class, "FPROCINSTID")
                .update(ctx, new ObjectUuidPK(getString("procInstId")), this);
    }

    public static final BOSObjectType TYPE = new BOSObjectType("3A5D6E7B");

    public BOSObjectType getBOSType() {
        return TYPE;
    }

    public void setControlUnitID(BOSUuid id) {
        put("controlUnitId", id);
    }
}
