package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's manual (manpower) activity: the application it runs and the actual
 * parameters handed to it.
 */
public class ManpowerActivityDef extends ActivityDef {
    private ApplicationDef relatedApplication;
    private final ActualParameterCollection actualParameters = new ActualParameterCollection();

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
}
