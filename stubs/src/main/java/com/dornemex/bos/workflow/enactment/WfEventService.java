package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.workflow.define.ActivityEvent;
import com.dornemex.bos.workflow.define.AssignmentEvent;
import com.dornemex.bos.workflow.define.ProcessEvent;
import com.dornemex.bos.workflow.event.IActivityEventHandler;
import com.dornemex.bos.workflow.event.IAssignmentEventHandler;
import com.dornemex.bos.workflow.event.IProcessEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's event service of an engine: handlers registered by event name (a
 * process, activity or task event, with a handler of that kind), called in registration order
 * when the event is raised; a failing handler is logged and the others still run.
 */
public class WfEventService {
    private static final Logger logger = Logger.getLogger(WfEventService.class);

    private final Map<String, List<Object>> handlers = new HashMap<String, List<Object>>();

    public synchronized boolean registerEventHandler(String event, Object handler) {
        boolean valid = ProcessEvent.getEnum(event) != null ? handler instanceof IProcessEventHandler
                : ActivityEvent.getEnum(event) != null ? handler instanceof IActivityEventHandler
                : AssignmentEvent.getEnum(event) != null && handler instanceof IAssignmentEventHandler;
        if (valid) {
            handlers.computeIfAbsent(event, k -> new ArrayList<Object>()).add(handler);
        }
        return valid;
    }

    public void raiseAssignmentEvent(AssignmentEvent event, WfAssignment assignment, Object param) {
        List<Object> list;
        synchronized (this) {
            list = new ArrayList<Object>(handlers.getOrDefault(event.getName(), new ArrayList<Object>()));
        }
        for (Object h : list) {
            try {
                ((IAssignmentEventHandler) h).onEvent(event.getName(), assignment, param);
            } catch (RuntimeException e) {
                logger.warn("event handler failed: " + h.getClass().getName(), e);
            }
        }
    }
}
