package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's manual (manpower) activity: the application it runs, the actual
 * parameters handed to it and its participants (person ids, or user ids for users without a
 * person; the first activity's participants are who may start the process, none: any person).
 */
public class ManpowerActivityDef extends ActivityDef {
    private ApplicationDef relatedApplication;
    private final ActualParameterCollection actualParameters = new ActualParameterCollection();
    private final java.util.List<String> participants = new java.util.ArrayList<String>();

    public ManpowerActivityDef(String id, String name, ApplicationDef relatedApplication) {
        super(id, name);
        this.relatedApplication = relatedApplication;
    }

    public ApplicationDef getRelatedApplication() {
        return relatedApplication;
    }

    public ActualParameterCollection getActualParameters() {
        return actualParameters;
    }

    public java.util.List<String> getParticipants() {
        return participants;
    }
}
