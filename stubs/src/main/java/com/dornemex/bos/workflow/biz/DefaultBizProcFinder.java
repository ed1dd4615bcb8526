package com.dornemex.bos.workflow.biz;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.participant.PerformerType;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.host.EntityTable;

import java.util.List;

/**
 * Stand-in for the host's business process finder: the T_WFR_BIZPROC rows of the function's
 * package, name and operation, in their priority order (FSEQ).
 */
public class DefaultBizProcFinder implements IBizProcFinder {
    private static final EntityTable<BizProcInfo> TABLE = new EntityTable<BizProcInfo>("T_WFR_BIZPROC", BizProcInfo.class);

    private final WfEngine engine;

    public DefaultBizProcFinder(WfEngine engine) {
        this.engine = engine;
    }

    public BizProcInfo[] findProcDef(Person person, PerformerType type, String functionName, String packageName,
            String actionName) throws WfException {
        try {
            List<BizProcInfo> found = TABLE.find(engine.context(),
                    " where FPACKAGENAME = ? and FFUNCTIONNAME = ? and FOPERATIONNAME = ? order by FSEQ",
                    packageName, functionName, actionName);
            return found.toArray(new BizProcInfo[0]);
        } catch (BOSException e) {
            throw new WfException(e);
        }
    }
}
