package com.dornemex.eas.base.message.app;

import static org.junit.Assert.assertEquals;

import com.dornemex.bos.workflow.message.AssignmentCreationEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HandlerContainerTest {

    static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    public static class Recording implements ITaskHandler {
        public void execute(AssignmentCreationEvent ed) {
            CALLS.add("ok:" + ed.assignmentId);
        }
    }

    public static class Failing implements ITaskHandler {
        public void execute(AssignmentCreationEvent ed) throws Exception {
            CALLS.add("fail:" + ed.assignmentId);
            throw new IllegalStateException("boom");
        }
    }

    /** Must run before HandlerContainer is first touched: its singleton reads the file as the class loads. */
    @BeforeClass
    public static void writeConfig() throws Exception {
        File dir = TMP.newFolder();
        String prefix = HandlerContainerTest.class.getName();
        // "ghost" has no class line, so loading it fails and it is skipped.
        Files.write(new File(dir, "handlersconfig.properties").toPath(), ("handlers=ok,ghost,fail\n"
                + "ok=" + prefix + "$Recording\nfail=" + prefix + "$Failing\n").getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("EAS_INSTANCE_CONFIG_PATH", dir.getPath());
    }

    @AfterClass
    public static void clearConfig() {
        System.clearProperty("EAS_INSTANCE_CONFIG_PATH");
    }

    @Test
    public void everyConfiguredHandlerRunsEvenAfterOneThrows() {
        AssignmentCreationEvent ed = new AssignmentCreationEvent();
        ed.assignmentId = "as1";
        HandlerContainer.getInstance().multiHandlersExecute(ed);
        // The HashMap visits key "fail" (bucket 1) before "ok" (bucket 12), so the throw comes first.
        assertEquals(Arrays.asList("fail:as1", "ok:as1"), CALLS);
    }
}
