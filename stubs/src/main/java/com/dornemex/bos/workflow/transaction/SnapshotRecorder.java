package com.dornemex.bos.workflow.transaction;

import com.dornemex.bos.dao.AbstractObjectValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's snapshot recorder: it collects the values changed in a transaction;
 * writing them back belongs to process execution, which is not in the stand-in yet.
 */
public class SnapshotRecorder {
    private final List<AbstractObjectValue> snapshots = new ArrayList<AbstractObjectValue>();

    public static SnapshotRecorder create() {
        return new SnapshotRecorder();
    }

    public void snapshoot(AbstractObjectValue value) {
        snapshots.add(value);
    }

    public void recordSnapshots() {
        throw new UnsupportedOperationException("recording " + snapshots.size() + " snapshots is not in the stand-in yet");
    }
}
