package com.dornemex.bos.kscript.runtime;

import com.dornemex.bos.Context;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * Stand-in for the host's script interpreter: JEXL evaluates the script with the given
 * variables (the host's objects, com.dornemex.*, may be read); with "owner null ignore" a property
 * of a null owner is null instead of an error.
 */
public class Interpreter {
    private boolean ownerNullIgnore;

    /** The stand-in's scripts see only the variables they are given, not the context. */
    public Interpreter(Context ctx) {
    }

    public void setProperyExprOwnerNullIgore(boolean ignore) {
        this.ownerNullIgnore = ignore;
    }

    public Object eval(String script, Map vars) {
        JexlEngine jexl = new JexlBuilder().permissions(JexlPermissions.RESTRICTED.compose("com.dornemex.*"))
                .strict(!ownerNullIgnore).silent(false).create();
        return jexl.createScript(script).execute(new MapContext(vars));
    }
}
