package com.dornemex.bos.workflow.util;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.AbstractObjectCollection;
import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.kscript.runtime.Interpreter;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.define.BasicType;
import com.dornemex.bos.workflow.define.FormalParameterDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.enactment.ProcessContext;
import com.dornemex.bos.workflow.exception.BizObjectNotFoundException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the host's script helper: the variables every process script sees, and the
 * values of output parameters read from the bills (the bill whose type is the parameter's boId;
 * the parameter's name is a property expression JEXL evaluates on it, a BIZOBJ parameter takes
 * the bill itself). evelScript runs a message script (JEXL) with those variables and the
 * process's variables; getBizObject loads a bill by id.
 */
public final class ScriptUtil {
    private ScriptUtil() {
    }

    public static Map getInnerVariables(ProcessDef def) {
        Map vars = new HashMap();
        vars.put("processDefID", def.getID());
        vars.put("processName", def.getName(null));
        return vars;
    }

    public static Map evalPropertyExpr(Map paramDefs, Map bos, Context ctx, ProcessContext processContext)
            throws BizObjectNotFoundException {
        Map values = new HashMap();
        for (Iterator it = paramDefs.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            FormalParameterDef def = (FormalParameterDef) e.getValue();
            IObjectValue bill = findBill(bos, def.getBoId(), ctx);
            Interpreter interpreter = new Interpreter(ctx);
            interpreter.setProperyExprOwnerNullIgore(true);
            values.put(e.getKey(), BasicType.BIZOBJ.equals(def.getDataType()) ? bill
                    : interpreter.eval("__bill." + def.getName(), java.util.Collections.singletonMap("__bill", bill)));
        }
        return values;
    }

    private static IObjectValue findBill(Map bos, String boType, Context ctx) throws BizObjectNotFoundException {
        for (Iterator it = bos.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String id = String.valueOf(e.getKey());
            if (BOSUuid.isValid(id, true) && BOSUuid.read(id).getType().toString().equalsIgnoreCase(boType)) {
                if (e.getValue() instanceof IObjectValue) {
                    return (IObjectValue) e.getValue();
                }
                try {
                    return ORMappingDAO.getInstance(BOSUuid.read(id).getType(), ctx, null).getValue(new ObjectUuidPK(id));
                } catch (BOSException ex) {
                    throw new BizObjectNotFoundException(id + ": " + ex.getMessage());
                }
            }
        }
        throw new BizObjectNotFoundException("no bill of type " + boType);
    }

    public static Object evelScript(String script, com.dornemex.bos.workflow.ProcessInstInfo pii, java.util.Locale locale,
            com.dornemex.bos.workflow.enactment.WfEngine engine) throws com.dornemex.bos.workflow.WfException {
        com.dornemex.bos.workflow.enactment.WfProcess process = engine.getProcessInst(pii.getProcInstId());
        Map vars = getInnerVariables(process.getDefinition());
        ProcessContext pc = process.getProcessContext();
        for (String name : pc.getDataFieldNames()) {
            vars.put(name, pc.getDataFieldValue(name));
        }
        return new com.dornemex.bos.kscript.runtime.Interpreter(engine.context()).eval(script, vars);
    }

    /**
     * The bill; with a selector only its id and the selected property paths, named as selected
     * (a path through entries selects in each entry row).
     */
    public static IObjectValue getBizObject(Context ctx, String billId, com.dornemex.bos.metadata.entity.SelectorItemCollection sic)
            throws com.dornemex.bos.workflow.WfException {
        IObjectValue bill;
        try {
            bill = ORMappingDAO.getInstance(BOSUuid.read(billId).getType(), ctx, null).getValue(new ObjectUuidPK(billId));
        } catch (BOSException e) {
            throw new com.dornemex.bos.workflow.WfException(e);
        }
        if (sic == null) {
            return bill;
        }
        IObjectValue selected = new com.dornemex.bos.dao.AbstractObjectValue();
        selected.put("id", bill.get("id"));
        for (int i = 0; i < sic.size(); i++) {
            select(bill, selected, sic.get(i).getPropertyName().split("\\."), 0);
        }
        return selected;
    }

    /** Copies the property path from path[i] on, named as selected: into a linked object, into each entry row. */
    private static void select(IObjectValue from, IObjectValue to, String[] path, int i) {
        Object v = from.get(path[i]);
        Object own = to.get(path[i]);
        if (i == path.length - 1 || !(v instanceof IObjectValue || v instanceof AbstractObjectCollection)) {
            to.put(path[i], v);
        } else if (v instanceof IObjectValue) {
            IObjectValue sub = own instanceof IObjectValue ? (IObjectValue) own : new AbstractObjectValue();
            to.put(path[i], sub);
            select((IObjectValue) v, sub, path, i + 1);
        } else {
            AbstractObjectCollection rows = (AbstractObjectCollection) v;
            AbstractObjectCollection sub = own instanceof AbstractObjectCollection ? (AbstractObjectCollection) own
                    : new AbstractObjectCollection(AbstractObjectValue.class);
            for (int r = 0; r < rows.size(); r++) {
                if (sub.size() <= r) {
                    sub.addObject(new AbstractObjectValue());
                }
                select((IObjectValue) rows.getObject(r), (IObjectValue) sub.getObject(r), path, i + 1);
            }
            to.put(path[i], sub);
        }
    }
}
