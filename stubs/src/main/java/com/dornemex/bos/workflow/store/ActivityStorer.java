package com.dornemex.bos.workflow.store;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.host.EntityTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's activity instance storer: rows of T_WFR_ACTINST, and with history
 * also of T_WFR_ACTINSTHST, oldest first.
 */
public class ActivityStorer {
    static final EntityTable<ActivityInstInfo> TABLE =
            new EntityTable<ActivityInstInfo>("T_WFR_ACTINST", ActivityInstInfo.class, "FACTINSTID");
    private static final EntityTable<ActivityInstInfo> HISTORY =
            new EntityTable<ActivityInstInfo>("T_WFR_ACTINSTHST", ActivityInstInfo.class, "FACTINSTID");

    private final StoreManager store;

    ActivityStorer(StoreManager store) {
        this.store = store;
    }

    public ActivityInstInfo getInstance(String actInstId) throws SQLException, DataAccessException {
        ActivityInstInfo[] found = find(true, " where FACTINSTID = ?", actInstId);
        return found.length == 0 ? null : found[0];
    }

    public ActivityInstInfo[] getInstanceListByProcInstId(String procInstId) throws SQLException, DataAccessException {
        return getInstanceListByProcInstId(procInstId, false);
    }

    public ActivityInstInfo[] getInstanceListByProcInstId(String procInstId, boolean queryHistory)
            throws SQLException, DataAccessException {
        return find(queryHistory, " where FPROCINSTID = ? order by FCREATEDTIME", procInstId);
    }

    public ActivityInstInfo[] getInstance(String actDefId, String procInstId, boolean queryHistory)
            throws SQLException, DataAccessException {
        return find(queryHistory, " where FACTDEFID = ? and FPROCINSTID = ? order by FCREATEDTIME", actDefId, procInstId);
    }

    private ActivityInstInfo[] find(boolean queryHistory, String filter, Object... args) throws DataAccessException {
        try {
            List<ActivityInstInfo> found = new ArrayList<ActivityInstInfo>(TABLE.find(store.getEngine().context(), filter, args));
            if (queryHistory) {
                found.addAll(HISTORY.find(store.getEngine().context(), filter, args));
            }
            return found.toArray(new ActivityInstInfo[0]);
        } catch (BOSException e) {
            throw new DataAccessException(e);
        }
    }
}
