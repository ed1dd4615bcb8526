package com.dornemex.bos.workflow.transaction;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.workflow.metas.ProcInstInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's snapshot recorder: it collects the values changed in a transaction and
 * writes them back to their rows (the process instances, the values the engine snapshots).
 */
public class SnapshotRecorder {
    private final List<AbstractObjectValue> snapshots = new ArrayList<AbstractObjectValue>();

    public static SnapshotRecorder create() {
        return new SnapshotRecorder();
    }

    public void snapshoot(AbstractObjectValue value) {
        snapshots.add(value);
    }

    public void recordSnapshots() throws BOSException {
        for (AbstractObjectValue value : snapshots) {
            ((ProcInstInfo) value).record();
        }
    }
}
