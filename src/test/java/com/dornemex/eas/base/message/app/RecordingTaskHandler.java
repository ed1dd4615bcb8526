package com.dornemex.eas.base.message.app;

import com.dornemex.bos.workflow.message.AssignmentCreationEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test help: a configured task handler that keeps every event HandlerContainer hands it. */
public class RecordingTaskHandler implements ITaskHandler {
    public static final List<AssignmentCreationEvent> EVENTS = Collections.synchronizedList(new ArrayList<AssignmentCreationEvent>());

    /** The events of one data center, in order. */
    public static List<AssignmentCreationEvent> of(String ais) {
        List<AssignmentCreationEvent> found = new ArrayList<AssignmentCreationEvent>();
        synchronized (EVENTS) {
            for (AssignmentCreationEvent e : EVENTS) {
                if (ais.equals(e.databaseCenter)) {
                    found.add(e);
                }
            }
        }
        return found;
    }

    public void execute(AssignmentCreationEvent ed) {
        EVENTS.add(ed);
    }
}
