/*
 * Checks that HandlerContainer passes an assignment-creation event to every configured task
 * handler, and that a handler which throws doesn't stop the rest. The two nested handlers record
 * each call in a shared list, which the test compares with the expected calls.
 */
package com.dornemex.eas.base.message.app;

import static org.junit.Assert.assertEquals;

import com.dornemex.bos.workflow.message.AssignmentCreationEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class HandlerContainerTest {

    /**
     * A synchronized list, so that calls recorded by several handlers are not lost whichever
     * thread runs them.
     */
    static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    public static class Recording implements ITaskHandler {
        public void execute(AssignmentCreationEvent ed) {
            CALLS.add("ok:" + ed.assignmentId);
        }
    }

    public static class Failing implements ITaskHandler {
        public void execute(AssignmentCreationEvent ed) throws Exception {
            // Records the call before throwing, so the assertion can prove this handler actually
            // ran.
            CALLS.add("fail:" + ed.assignmentId);
            throw new IllegalStateException("boom");
        }
    }

    @Test
    public void everyConfiguredHandlerRunsEvenAfterOneThrows() {
        // The handlers come from the test JVM's shared instance configuration (src/test/resources/instance).
        CALLS.clear();
        AssignmentCreationEvent ed = new AssignmentCreationEvent();
        ed.assignmentId = "as1";
        HandlerContainer.getInstance().multiHandlersExecute(ed);
        // Compared as sets, because the order in which the container runs the handlers is not
        // fixed by the test.
        assertEquals(new HashSet<String>(Arrays.asList("fail:as1", "ok:as1")), new HashSet<String>(CALLS));
    }
}
