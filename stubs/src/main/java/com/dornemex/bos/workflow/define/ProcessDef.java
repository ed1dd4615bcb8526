package com.dornemex.bos.workflow.define;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the host's process definition, built in Java: id, name, version, its activities
 * (the first StartActivityDef is the start), applications, data fields and extended attributes.
 * The hash value names one version of one definition.
 */
public class ProcessDef {
    private final String id;
    private final String name;
    private final int innerVersion;
    private final List<ActivityDef> activities = new ArrayList<ActivityDef>();
    private final List<ApplicationDef> applications = new ArrayList<ApplicationDef>();
    private final DataFieldCollection dataFields = new DataFieldCollection();
    private final ExtendedAttributeCollection extendedAttributes = new ExtendedAttributeCollection();

    public ProcessDef(String id, String name, int innerVersion) {
        this.id = id;
        this.name = name;
        this.innerVersion = innerVersion;
    }

    public String getID() {
        return id;
    }

    public String getName(Locale locale) {
        return name;
    }

    public int getInnerVersion() {
        return innerVersion;
    }

    public String getHashValue() {
        return id + "#" + innerVersion;
    }

    public List<ActivityDef> getActivities() {
        return activities;
    }

    public List<ApplicationDef> getApplications() {
        return applications;
    }

    public DataFieldCollection getDataFields() {
        return dataFields;
    }

    public ExtendedAttributeCollection getExtendedAttributes() {
        return extendedAttributes;
    }

    public ActivityDef getActivityDef(String actDefId) {
        for (ActivityDef def : activities) {
            if (def.getID().equals(actDefId)) {
                return def;
            }
        }
        return null;
    }

    public StartActivityDef getStartActivity() {
        for (ActivityDef def : activities) {
            if (def instanceof StartActivityDef) {
                return (StartActivityDef) def;
            }
        }
        return null;
    }

    public ApplicationDef getApplicationDef(String appId) {
        for (ApplicationDef def : applications) {
            if (def.getID().equals(appId)) {
                return def;
            }
        }
        return null;
    }

    public DataFieldDef getDataFieldDef(String dataFieldId) {
        for (DataFieldDef def : dataFields) {
            if (def.getID().equals(dataFieldId)) {
                return def;
            }
        }
        return null;
    }
}
