package com.dornemex.bos.workflow.engine.core.thread;

import com.dornemex.bos.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's job queue of workflow events: jobs run one after the other on a
 * daemon thread; a job is "in the queue" (by data center and id) until it has run.
 */
final class EventJobs {
    private static final Logger logger = Logger.getLogger(EventJobs.class);
    private static final ExecutorService RUNNER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WfEventJobs");
        t.setDaemon(true);
        return t;
    });
    private static final Set<String> QUEUED = new HashSet<String>();

    interface Job {
        void run() throws Exception;
    }

    private EventJobs() {
    }

    static void submit(Context ctx, String id, final Job job) {
        final String key = ctx.getAIS() + "|" + id;
        synchronized (QUEUED) {
            QUEUED.add(key);
        }
        RUNNER.execute(() -> {
            try {
                job.run();
            } catch (Exception e) {
                logger.warn("workflow event job " + key + " failed", e);
            } finally {
                synchronized (QUEUED) {
                    QUEUED.remove(key);
                }
            }
        });
    }

    static boolean contains(Context ctx, String id) {
        synchronized (QUEUED) {
            return QUEUED.contains(ctx.getAIS() + "|" + id);
        }
    }
}
