/*
 * Builds each engine from a temporary configuration to check providers loaded by class name, the
 * participant provider, the business-process finder, event policies, assignment event handlers and
 * run marks. `engineWith` writes a host config holding the given engine attributes and events,
 * plus a wf_events.xml with `FileHandler`, points system properties at them, reloads
 * `Configuration`, and only then builds an engine in a new data center. `plainConfiguration`
 * restores those properties after every test. `HANDLED` collects what both handlers hear.
 */
package com.dornemex.bos.workflow.enactment;

import static org.junit.Assert.*;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.biz.BizProcInfo;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.botp.IBotpProvider;
import com.dornemex.bos.workflow.event.IAssignmentEventHandler;
import com.dornemex.bos.workflow.event.WfEvent;
import com.dornemex.bos.workflow.event.WfEventPolicy;
import com.dornemex.bos.workflow.participant.IParticipantProvider;
import com.dornemex.bos.workflow.participant.PerformerType;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.bos.workflow.security.IPermissionProvider;
import com.dornemex.bos.workflow.service.WorkCalendarService;
import com.dornemex.bos.workflow.workcalendar.IWorkCalendarDayProvider;
import com.dornemex.util.Configuration;
import com.dornemex.host.HostProcesses;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** J12: providers by configured class name, participants, business process finder, events, run marks. */
public class WfEngineProvidersEventsTest {
    /**
     * Synchronized because handlers may be called from engine threads; the one test that reads it
     * clears it first.
     */
    static final List<String> HANDLED = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Public static with only a default constructor, so the engine can create them from the class
     * name written into the configuration; they have no behavior of their own.
     */
    public static class Perm implements IPermissionProvider {
    }

    public static class Botp implements IBotpProvider {
    }

    public static class Calendar implements IWorkCalendarDayProvider {
    }

    /**
     * Each handler records its source, the event and the task id, so the order in `HANDLED` shows
     * which list ran first.
     */
    public static class FileHandler implements IAssignmentEventHandler {
        public void onEvent(String event, WfAssignment assignment, Object param) {
            HANDLED.add("file " + event + " " + assignment.getId());
        }
    }

    public static class ConfigHandler implements IAssignmentEventHandler {
        public void onEvent(String event, WfAssignment assignment, Object param) {
            HANDLED.add("config " + event + " " + assignment.getId());
        }
    }

    /**
     * Read once at class load, before any test overrides it, so it can be put back after each
     * test; the JVM must define it, since `setProperty` rejects null.
     */
    private static final String INSTANCE = System.getProperty("EAS_INSTANCE_CONFIG_PATH");

    static WfEngine engineWith(String engineAttrs, String events) throws Exception {
        // A new temporary directory per call; the attributes go verbatim into the engine element
        // and the events verbatim inside the events element.
        File dir = Files.createTempDirectory("wfcfg").toFile();
        File cfg = new File(dir, "host-config.xml");
        Files.write(cfg.toPath(), ("<configuration><Workflow><engine " + engineAttrs + "/><events>" + events
                + "</events></Workflow></configuration>").getBytes("UTF-8"));
        Files.write(new File(dir, "wf_events.xml").toPath(), ("<events><event name=\"OnAssignmentFailed\" handler=\""
                + FileHandler.class.getName() + "\"/></events>").getBytes("UTF-8"));
        // The properties must be set before the reload, and a new data center keeps an engine
        // cached under an earlier configuration from being reused.
        System.setProperty("host.config", cfg.getPath());
        System.setProperty("EAS_INSTANCE_CONFIG_PATH", dir.getPath());
        Configuration.reload();
        return WfEngine.getEngine(EngineDb.newAis("prov"), "eas");
    }

    @After
    public void plainConfiguration() {
        System.clearProperty("host.config");
        System.setProperty("EAS_INSTANCE_CONFIG_PATH", INSTANCE); // the test JVM's own (pom)
        System.clearProperty("host.profile.wfengine");
        Configuration.reload();
    }

    @Test
    public void providersByConfiguredClassName() throws Exception {
        WfEngine engine = engineWith("permissionProvider=\"" + Perm.class.getName() + "\" botpProvider=\""
                + Botp.class.getName() + "\" workCalendarDayProvider=\"" + Calendar.class.getName() + "\"", "");
        assertTrue(engine.getPermissionProvider() instanceof Perm);
        // The provider is made once and then cached.
        assertSame(engine.getPermissionProvider(), engine.getPermissionProvider());
        assertTrue(engine.getBotpProvider() instanceof Botp);
        assertTrue(engine.getWorkCalendarDayProvider() instanceof Calendar);

        // Without attributes, the permission and botp providers are null and the calendar falls
        // back to the `WorkCalendarService` singleton.
        WfEngine plain = engineWith("", "");
        assertNull(plain.getPermissionProvider());
        assertNull(plain.getBotpProvider());
        assertSame(WorkCalendarService.getInstance(), plain.getWorkCalendarDayProvider());

        // Unknown class names do not stop the engine from building; each getter throws on first
        // use with "not found <kind>[<name>]!".
        WfEngine wrong = engineWith("permissionProvider=\"no.Such\" botpProvider=\"no.Such\" workCalendarDayProvider=\"no.Such\"", "");
        try {
            wrong.getPermissionProvider();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("not found PermissionProvider[no.Such]!", e.getMessage());
        }
        try {
            wrong.getBotpProvider();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("not found BotpProvider[no.Such]!", e.getMessage());
        }
        try {
            wrong.getWorkCalendarDayProvider();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("not found WorkCalendarDayProvider[no.Such]!", e.getMessage());
        }
    }

    @Test
    public void participantProviderIsSetOnlyInUtMode() throws Exception {
        WfEngine engine = engineWith("", "");
        IParticipantProvider provider = engine.getPariticipantProvider();
        assertSame(provider, engine.getPariticipantProvider());
        // Outside ut mode the setter throws and leaves the current provider in place.
        try {
            engine.setParticipantProvider(null);
            fail();
        } catch (WfException e) {
            assertEquals("not supported!", e.getMessage());
        }
        assertSame(provider, engine.getPariticipantProvider());

        WfEngine ut = engineWith("ut=\"true\"", "");
        IParticipantProvider mine = (ctx, userId) -> null;
        ut.setParticipantProvider(mine);
        assertSame(mine, ut.getPariticipantProvider());
    }

    @Test
    public void bizProcFinderFindsTheFunctionsDefinitionsAlsoWhenProfiled() throws Exception {
        // The profiling property is set before the engine is built and cleared in the after-test
        // step.
        System.setProperty("host.profile.wfengine", "true");
        WfEngine engine = engineWith("", "");
        // Three definitions on com.x.F, two for "submit" and one for "audit"; a finder call by
        // package, function name and operation "submit" returns the two, pd1 first.
        for (String[] d : new String[][] { { "pd1", "submit" }, { "pd2", "submit" }, { "pd3", "audit" } }) {
            engine.getDefinitionMgr().deploy(HostProcesses.twoStep(d[0], "com.x.F", d[1], new String[0], "p1"));
        }
        BizProcInfo[] found = engine.getBizProcFinder().findProcDef(new Person("u1", "p1", "P"), PerformerType.EMPLOYEE, "F",
                "com.x", "submit");
        assertEquals(2, found.length);
        assertEquals("pd1", found[0].getProcDefId());
        assertSame(engine.getBizProcFinder(), engine.getBizProcFinder());
    }

    @Test
    public void eventPoliciesAndSentEvents() throws Exception {
        WfEngine engine = engineWith("", "");
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch sent = new CountDownLatch(2);
        // The second policy with id "a" is not added, so only "first" and "second" ever appear;
        // the latch waits for both of them to see the sent event.
        engine.addEventPolicy(policy("a", "first", seen, sent));
        engine.addEventPolicy(policy("a", "same id", seen, sent));
        engine.addEventPolicy(policy("b", "second", seen, sent));

        // `handleEvent` calls the policies on the caller's thread in the order added, so `seen` is
        // complete right away.
        engine.handleEvent(new WfEvent("handled"));
        assertEquals(List.of("first handled", "second handled"), seen);

        // `sendEvent` delivers on another thread, hence waiting on the latch for up to 5 s before
        // reading `seen`.
        engine.sendEvent(new WfEvent("sent"));
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("first handled", "second handled", "first sent", "second sent"), seen);
    }

    static WfEventPolicy policy(final String id, final String name, final List<String> seen, final CountDownLatch sent) {
        return new WfEventPolicy() {
            public String getId() {
                return id;
            }

            public void onEvent(WfEvent event) {
                seen.add(name + " " + event.getEventType());
                if ("sent".equals(event.getEventType())) {
                    sent.countDown();
                }
            }
        };
    }

    @Test
    public void handlersFromWfEventsXmlAndTheConfigurationHearAFailedTask() throws Exception {
        // The configuration also lists "NoSuchEvent", and only the known OnAssignmentFailed is
        // heard.
        WfEngine engine = engineWith("", "<event name=\"OnAssignmentFailed\" handler=\"" + ConfigHandler.class.getName()
                + "\"/><event name=\"NoSuchEvent\" handler=\"" + ConfigHandler.class.getName() + "\"/>");
        String ais = engine.getEngineAis();
        // The instance points at a definition hash that was never deployed, so submitting its task
        // t1 fails with that hash in the message.
        EngineDb.sql(ais, "insert into T_WFR_PROCINST (FPROCINSTID, FPROCDEFHASHVALUE, FSTATE) values ('p1', 'undeployed#1', 'open.running')");
        EngineDb.sql(ais, "insert into T_WFR_ACTINST (FACTINSTID, FPROCINSTID, FACTDEFID, FSTATE) values ('a1', 'p1', 'act', 'open.running')");
        EngineDb.sql(ais, "insert into T_WFR_ASSIGN (FASSIGNID, FPROCINSTID, FACTINSTID, FPERSONUSERID, FSTATE) values ('t1', 'p1', 'a1', 'u1', 1)");
        HANDLED.clear();
        try {
            engine.acceptEventSupport(new WfBizEvent("e1", null, "com.x.F", "submit", "u1", "t1"));
            fail();
        } catch (WfException e) {
            assertTrue(e.getMessage().contains("undeployed#1"));
        }
        // The wf_events.xml handler is called before the configured one, and the failure leaves
        // one log row for the instance.
        assertEquals(List.of("file OnAssignmentFailed t1", "config OnAssignmentFailed t1"), HANDLED);
        assertEquals(1, EngineDb.count(ais, "select 1 from T_WFR_LOG where FKIND = 'PROCINST' and FOBJECTID = 'p1'"));
    }

    @Test
    public void runMarksTellWhenToTrimPriority() throws Exception {
        // With at least 2 marks needed and a time of 0, one mark gives 0 and a second gives 1;
        // removing one goes back to 0, and a further remove or an unknown activity also gives 0.
        WfEngine engine = engineWith("autoTrimPriority=\"true\" autoTrimPriorityLowerNum=\"2\" autoTrimPriorityLowerTime=\"0\"", "");
        engine.putApplicationRunMark("act1", "Approve");
        assertEquals(0, engine.needAutoTrimPriority("act1"));
        engine.putApplicationRunMark("act1", "Approve");
        assertEquals(1, engine.needAutoTrimPriority("act1"));
        engine.removeApplicationRunMark("act1");
        assertEquals(0, engine.needAutoTrimPriority("act1"));
        engine.removeApplicationRunMark("act1");
        assertEquals(0, engine.needAutoTrimPriority("unknown"));

        // Without the autoTrimPriority flag the answer is 0, even though the one mark reaches the
        // lower number of 1.
        WfEngine off = engineWith("autoTrimPriorityLowerNum=\"1\" autoTrimPriorityLowerTime=\"0\"", "");
        off.putApplicationRunMark("act1", "Approve");
        assertEquals(0, off.needAutoTrimPriority("act1"));
    }
}
