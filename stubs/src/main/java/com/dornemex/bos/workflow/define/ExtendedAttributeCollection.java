package com.dornemex.bos.workflow.define;

import java.util.ArrayList;

/**
 * Stand-in for the host's extended attributes of a definition, found by name.
 */
public class ExtendedAttributeCollection extends ArrayList<ExtendedAttributeDef> {
    public ExtendedAttributeDef get(String name) {
        for (ExtendedAttributeDef def : this) {
            if (def.getName().equals(name)) {
                return def;
            }
        }
        return null;
    }
}
