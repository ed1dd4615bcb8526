package com.dornemex.host;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.workflow.enactment.WfEngine;

import java.sql.Connection;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the host's start class: it opens the database of a data center (arguments AIS and
 * SOLUTION, else the settings host.ais and host.solution, else "demo" and "eas"), builds the
 * host's context for the administrator, asks WfEngine for the engine of that data center, says
 * which engine runs, and keeps running until stopped (the engine is stopped on the way out).
 */
public final class HostStart {
    private HostStart() {
    }

    public static void main(String[] args) throws Exception {
        String ais = args.length > 0 ? args[0] : System.getProperty("host.ais", "demo");
        String solution = args.length > 1 ? args[1] : System.getProperty("host.solution", "eas");
        try (Connection cn = HostDb.getConnection(ais)) {
            System.out.println("Database of " + ais + ": " + HostDb.url(ais));
        }
        Context ctx = new Context(new ObjectUuidPK("00000000-0000-0000-0000-00000000000013B7DE7F"), solution, ais,
                Locale.getDefault());
        ctx.setUserName("Administrator");
        final WfEngine engine = WfEngine.getEngine(ctx);
        boolean worker = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            worker |= t.isAlive() && t.getName().equals("MicroSoftGraphWorker_" + ais);
        }
        System.out.println("Workflow engine " + engine.getEngineKey() + " is "
                + (engine.isRunning() ? "running" : "not running") + "; Graph worker thread MicroSoftGraphWorker_" + ais
                + (worker ? " started" : " not started (license service not local)"));
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                engine.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopped.countDown();
        }));
        stopped.await();
    }
}
