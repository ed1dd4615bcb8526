package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.util.WfDbUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the host's process context: the variables (data field values) of a process
 * instance, loaded from T_WFR_PROCCONTEXT (one serialized value a name); each value put is
 * stored at once, as the host stores what changed when the engine's call ends, and storeToDb
 * writes them all. A process run by the flow machine (PVM mode) keeps its flow context in the variable
 * "$FlowContext$".
 */
public class ProcessContext {
    private final WfEngine engine;
    private final String procInstId;
    private final Map<String, Object> values = new HashMap<String, Object>();

    ProcessContext(WfEngine engine, String procInstId) throws WfException {
        this.engine = engine;
        this.procInstId = procInstId;
        try (Connection cn = WfDbUtil.getConnection(engine.context());
             PreparedStatement ps = cn.prepareStatement("select FNAME, FVALUE from T_WFR_PROCCONTEXT where FPROCINSTID = ?")) {
            ps.setString(1, procInstId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    byte[] bytes = rs.getBytes(2);
                    values.put(rs.getString(1), bytes == null ? null
                            : new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject());
                }
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            throw new WfException(e);
        }
    }

    public Object getDataFieldValue(String name) {
        return values.get(name);
    }

    public void putDataFieldValue(String name, Object value) {
        store(java.util.Collections.singletonMap(name, value));
    }

    public void setDataFieldValue(String name, Object value) {
        store(java.util.Collections.singletonMap(name, value));
    }

    public void putDataFieldValues(Map fieldValues) {
        Map<String, Object> changed = new HashMap<String, Object>();
        for (Iterator it = fieldValues.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            changed.put(String.valueOf(e.getKey()), e.getValue());
        }
        store(changed);
    }

    public void storeToDb() throws WfException {
        try {
            store(new HashMap<String, Object>(values));
        } catch (IllegalStateException e) {
            throw new WfException(e.getCause());
        }
    }

    /** Keeps the values and writes their rows. A failing write fails unchecked, as the host's commit does. */
    private synchronized void store(Map<String, Object> changed) {
        values.putAll(changed);
        try (Connection cn = WfDbUtil.getConnection(engine.context());
             PreparedStatement del = cn.prepareStatement("delete from T_WFR_PROCCONTEXT where FPROCINSTID = ? and FNAME = ?");
             PreparedStatement ins = cn.prepareStatement(
                     "insert into T_WFR_PROCCONTEXT (FPROCINSTID, FNAME, FVALUE) values (?, ?, ?)")) {
            for (Map.Entry<String, Object> e : changed.entrySet()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(e.getValue());
                }
                del.setString(1, procInstId);
                del.setString(2, e.getKey());
                del.executeUpdate();
                ins.setString(1, procInstId);
                ins.setString(2, e.getKey());
                ins.setBytes(3, bytes.toByteArray());
                ins.executeUpdate();
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String[] getDataFieldNames() {
        return values.keySet().toArray(new String[0]);
    }

    public WfEngine getWfEngine() {
        return engine;
    }

    public boolean isPvmMode() {
        return values.get("$FlowContext$") != null;
    }

    public com.dornemex.cbos.process.vm.runtime.FlowContext getFlowContext() {
        return (com.dornemex.cbos.process.vm.runtime.FlowContext) values.get("$FlowContext$");
    }
}
