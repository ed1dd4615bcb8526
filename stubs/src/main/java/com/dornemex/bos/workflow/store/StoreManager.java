package com.dornemex.bos.workflow.store;

import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.util.WfDbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the host's store manager of an engine: the storers of process instances,
 * activity instances, tasks (work items) and events, all on the engine's data center.
 */
public class StoreManager {
    private final WfEngine engine;
    private final ProcessStorer processStorer;
    private final ActivityStorer activityStorer;
    private final WorkItemStorer workItemStorer;
    private final EventStorer eventStorer;

    public StoreManager(WfEngine engine) {
        this.engine = engine;
        this.processStorer = new ProcessStorer(this);
        this.activityStorer = new ActivityStorer(this);
        this.workItemStorer = new WorkItemStorer(this);
        this.eventStorer = new EventStorer(this);
    }

    public WfEngine getEngine() {
        return engine;
    }

    public ProcessStorer getProcessStorer() {
        return processStorer;
    }

    public ActivityStorer getActivityStorer() {
        return activityStorer;
    }

    public WorkItemStorer getWorkItemStorer() {
        return workItemStorer;
    }

    public EventStorer getEventStorer() {
        return eventStorer;
    }

    /** Runs one parameterised update on the engine's data center. */
    public int update(String sql, Object... args) throws SQLException {
        try (Connection cn = WfDbUtil.getConnection(engine.context());
             PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }
}
