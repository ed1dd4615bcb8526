package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's manual (manpower) activity: the application it runs, the actual
 * parameters handed to it, its participants (person ids, or user ids for users without a
 * person; the first activity's participants are who may start the process, none: any person),
 * its task message (an empty one unless set) and SMS message.
 */
public class ManpowerActivityDef extends ActivityDef
        implements com.dornemex.bos.workflow.define.enhanced.IMessageActivity,
        com.dornemex.bos.workflow.define.enhanced.IEMessageActivity {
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

    private AssignmentMessage message = new AssignmentMessage();
    private com.dornemex.bos.workflow.define.enhanced.EMessage eMessage;

    public AssignmentMessage getMessage() {
        return message;
    }

    public void setMessage(AssignmentMessage message) {
        this.message = message;
    }

    public com.dornemex.bos.workflow.define.enhanced.EMessage getEMessage() {
        return eMessage;
    }

    public void setEMessage(com.dornemex.bos.workflow.define.enhanced.EMessage eMessage) {
        this.eMessage = eMessage;
    }

    public java.util.List<String> getParticipants() {
        return participants;
    }
}
