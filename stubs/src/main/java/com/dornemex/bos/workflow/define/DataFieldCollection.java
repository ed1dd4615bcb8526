package com.dornemex.bos.workflow.define;

import java.util.ArrayList;

/**
 * Stand-in for the host's data fields of a process definition, found by name.
 */
public class DataFieldCollection extends ArrayList<DataFieldDef> {
    public DataFieldDef getByName(String name) {
        for (DataFieldDef def : this) {
            if (def.getName().equals(name)) {
                return def;
            }
        }
        return null;
    }
}
