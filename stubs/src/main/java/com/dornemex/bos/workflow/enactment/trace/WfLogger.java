package com.dornemex.bos.workflow.enactment.trace;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.ProcessDefOperationEnum;
import com.dornemex.bos.workflow.metas.ProcessInstEventEnum;
import com.dornemex.bos.workflow.metas.WfEngineEventEnum;
import com.dornemex.bos.workflow.store.StoreManager;
import com.dornemex.util.StringUtils;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's workflow log of an engine: entries (level, kind, event, object,
 * message, detail, time) written to T_WFR_LOG of the engine's data center. checkLogLevel is true
 * when a level is below the engine's log level (filtered out). Analysis data is kept only while
 * the logger runs (between start and stop).
 */
public class WfLogger {
    private static final Logger logger = Logger.getLogger(WfLogger.class);

    private final StoreManager store;
    private volatile boolean running;

    public WfLogger(StoreManager store) {
        this.store = store;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void destroy() {
        running = false;
        logger.info("workflow log closed for " + store.getEngine().getEngineKey());
    }

    public boolean checkLogLevel(LogTypeEnum type) {
        return type.getValue() < store.getEngine().getLogConfig().getLevel().getValue();
    }

    public void addWfEngineLog(LogTypeEnum type, WfEngineEventEnum event, String message, String detail) throws WfException {
        write(type, "ENGINE", event.getName(), store.getEngine().getEngineKey(), message, detail);
    }

    public void addWfEngineLog(LogTypeEnum type, WfEngineEventEnum event, String message, String detail, Throwable t)
            throws WfException {
        write(type, "ENGINE", event.getName(), store.getEngine().getEngineKey(), message,
                detail + (t == null ? "" : "\n" + StringUtils.stackToString(t)));
    }

    public void addWfProcessInstLog(LogTypeEnum type, ProcessInstEventEnum event, String procInstId, String detail)
            throws WfException {
        write(type, "PROCINST", event.getName(), procInstId, null, detail);
    }

    public void addWfProcessDefLog(String userId, LogTypeEnum type, String procDefId, ProcessDefOperationEnum operation)
            throws WfException {
        write(type, "PROCDEF", operation.getName(), procDefId, "user " + userId, null);
    }

    public void addAnalysisData(String engineKey, String module, String method, String scope, long end, long consume,
            String detail) throws WfException {
        if (running) {
            write(LogTypeEnum.DEBUG, "ANALYSIS", method, engineKey, module + " " + scope + " " + consume + "ms", detail);
        }
    }

    private void write(LogTypeEnum type, String kind, String event, String objectId, String message, String detail)
            throws WfException {
        try {
            store.update("insert into T_WFR_LOG (FLOGTYPE, FKIND, FEVENT, FOBJECTID, FMESSAGE, FDETAIL, FCREATEDTIME)"
                    + " values (?, ?, ?, ?, ?, ?, ?)", type.getName(), kind, event, objectId, message, detail,
                    new Timestamp(System.currentTimeMillis()));
        } catch (SQLException e) {
            throw new WfException(e);
        }
    }
}
