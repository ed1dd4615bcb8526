/*
 * Checks the life of a workflow engine per data center. `getEngine` builds, starts and caches one
 * engine under the key "ais|eas", and several lookup overloads return that same instance. `stop`,
 * `restart`, `destroy` and the static all-engine calls change its running state or drop it from
 * the cache, `clearCacheAll` drops the process managers, and malformed keys build nothing. Each
 * test makes its own data center through `EngineDb.newAis`, so no test reuses another's cached
 * engine.
 */
package com.dornemex.bos.workflow.enactment;

import static org.junit.Assert.*;

import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.StartActivityDef;
import com.dornemex.bos.workflow.event.WfEvent;
import com.dornemex.bos.workflow.exception.engine.WfEngineNotRunningException;

import org.junit.After;
import org.junit.Test;

/** J6: engine life, as the host asks for the engine of a data center. */
public class WfEngineLifeTest {
    /**
     * Runs after every test, whatever its order, so the remote-license property set by one test
     * cannot leak into the next.
     */
    @After
    public void local() {
        System.clearProperty("host.service.license.remote");
    }

    /**
     * Scans every thread the JVM knows for the exact name "MicroSoftGraphWorker_" plus this data
     * center, so another data center's worker never counts; a finished thread with that name gives
     * false.
     */
    private static boolean graphWorker(String ais) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("MicroSoftGraphWorker_" + ais) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void getEngineBuildsStartsAndCachesOneEnginePerDataCenter() throws Exception {
        String ais = EngineDb.newAis("life");
        // One running process p1 and two queue rows, q1 for p1 and q2 for "lost", which has no
        // process row; after init only q1 is left, hence the count of 1 below.
        EngineDb.sql(ais, "insert into T_WFR_PROCINST (FPROCINSTID, FSTATE) values ('p1', 'open.running')");
        EngineDb.sql(ais, "insert into T_WFR_TRANSQUEQUE (FID, FPROCINSTID) values ('q1', 'p1'), ('q2', 'lost')");

        WfEngine engine = WfEngine.getEngine(EngineDb.context(ais));

        assertTrue(engine.isRunning());
        assertEquals(ais + "|eas", engine.getEngineKey());
        assertEquals(ais, engine.getEngineAis());
        // A null solution still reaches the "eas" engine built above, not a second one.
        assertSame(engine, WfEngine.getEngine(ais, (String) null));
        assertSame(engine, WfEngine.getEnginenew(ais + "|eas"));
        Context caller = EngineDb.context(ais);
        // A lookup by key with a caller context returns the cached engine and makes that caller's
        // context the engine's current one.
        assertSame(engine, WfEngine.getEngine(ais + "|eas", caller));
        assertSame(caller, engine.context());
        assertTrue(WfEngine.exist(ais, "eas"));
        assertTrue(WfEngine.getEngineKeySet().contains(ais + "|eas"));
        assertTrue("Graph worker thread", graphWorker(ais));
        // init removed the queue row whose process is lost; creation and start were logged
        assertEquals(1, EngineDb.count(ais, "select FID from T_WFR_TRANSQUEQUE"));
        assertEquals(1, EngineDb.count(ais, "select FEVENT from T_WFR_LOG where FEVENT = 'START'"));
        assertEquals(1, EngineDb.count(ais, "select FEVENT from T_WFR_LOG where FEVENT = 'CREATE'"));
    }

    @Test
    public void noGraphWorkerWhereTheLicenseServiceIsRemote() throws Exception {
        // With the license service marked remote, the engine still starts but no worker thread is
        // made for this data center.
        System.setProperty("host.service.license.remote", "true");
        String ais = EngineDb.newAis("remote");
        assertTrue(WfEngine.getEngine(EngineDb.context(ais)).isRunning());
        assertFalse(graphWorker(ais));
    }

    @Test
    public void stopStartRestartAndDestroy() throws Exception {
        String ais = EngineDb.newAis("stop");
        String key = ais + "|eas";
        WfEngine engine = WfEngine.getEngine(key);

        engine.stop();
        assertFalse(engine.isRunning());
        // Once stopped, `getEngine` by key refuses and names the key, while `getEnginenew` below
        // still hands back the stopped instance so it can be restarted.
        try {
            WfEngine.getEngine(key);
            fail();
        } catch (WfEngineNotRunningException e) {
            assertTrue(e.getMessage().contains(key));
        }
        try {
            engine.sendEvent(new WfEvent("x"));
            fail();
        } catch (WfException e) {
            assertEquals("Engine Not Runinng!", e.getMessage());
        }
        assertSame(engine, WfEngine.getEnginenew(key));
        engine.restart();
        assertSame(engine, WfEngine.getEngine(key));

        // The static calls act on every cached engine, this one included; the stop step leaves at
        // least one STOP row in the log.
        WfEngine.stopAll();
        assertFalse(engine.isRunning());
        WfEngine.startAll();
        assertTrue(engine.isRunning());
        WfEngine.restartAll();
        assertTrue(engine.isRunning());
        assertTrue(EngineDb.count(ais, "select FEVENT from T_WFR_LOG where FEVENT = 'STOP'") > 0);

        // `destroy` removes the engine from the cache, so the next lookup builds a new instance.
        engine.destroy();
        assertFalse(WfEngine.exist(ais, "eas"));
        assertNotSame(engine, WfEngine.getEngine(key));
    }

    @Test
    public void clearCacheAllDropsTheProcessManagers() throws Exception {
        WfEngine engine = WfEngine.getEngine(EngineDb.newAis("cache"), "eas");
        ProcessDef def = new ProcessDef("pd1", "Leave", 1);
        def.getActivities().add(new StartActivityDef("start", "Start"));
        engine.getDefinitionMgr().deploy(def);
        WfProcessMgr mgr = engine.getProcessMgr("pd1");
        // With only version 1 deployed, the lookup by id alone and the one by id and version 1
        // give the same cached manager.
        assertSame(mgr, engine.getProcessMgr("pd1", 1));

        // Static, so it reaches the managers of every cached engine; the next lookup builds a new
        // manager.
        WfEngine.clearCacheAll();

        assertNotSame(mgr, engine.getProcessMgr("pd1"));
    }

    @Test
    public void badKeysBuildNoEngine() throws Exception {
        String ais = EngineDb.newAis("bad");
        try {
            WfEngine.getEngine(ais);
            fail();
        } catch (StringIndexOutOfBoundsException e) {
            // a key without "|"
        }
        // The three bad inputs fail in different ways: no "|" at all, an empty data center before
        // the "|", and an empty solution.
        try {
            WfEngine.getEngine("|eas");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("ais is empty", e.getMessage());
        }
        try {
            WfEngine.getEngine(ais, "");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("solution is empty", e.getMessage());
        }
        // No engine was registered for the empty solution.
        assertFalse(WfEngine.exist(ais, ""));
    }
}
