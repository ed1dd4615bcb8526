package com.dornemex.bos.workflow.store;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.workflow.metas.EventProcMetaInfo;
import com.dornemex.host.EntityTable;

import java.sql.SQLException;

/**
 * Stand-in for the host's event storer: event-process links kept in T_WFR_EVENTPROCRELATION.
 */
public class EventStorer {
    private static final EntityTable<EventProcMetaInfo> TABLE =
            new EntityTable<EventProcMetaInfo>("T_WFR_EVENTPROCRELATION", EventProcMetaInfo.class);

    private final StoreManager store;

    EventStorer(StoreManager store) {
        this.store = store;
    }

    public void createEventProcRelation(EventProcMetaInfo[] infos) throws SQLException, DataAccessException {
        try {
            for (EventProcMetaInfo info : infos) {
                TABLE.addnew(store.getEngine().context(), info);
            }
        } catch (BOSException e) {
            throw new DataAccessException(e);
        }
    }
}
