package com.dornemex.eas.mobile;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.eas.basedata.org.CtrlUnitInfo;

/**
 * Stand-in for the host's outgoing message base entity: title, content, task id, reply flag,
 * priority and control unit, kept as values of the map.
 */
public class CoreSendMessageInfo extends AbstractObjectValue {
    public CoreSendMessageInfo() {
        this("id");
    }

    protected CoreSendMessageInfo(String pkField) {
        super(pkField);
    }

    public String getTitle() {
        return getString("title");
    }

    public void setTitle(String title) {
        setString("title", title);
    }

    public String getContent() {
        return getString("content");
    }

    public void setContent(String content) {
        setString("content", content);
    }

    public String getAssignID() {
        return getString("assignID");
    }

    public void setAssignID(String assignID) {
        setString("assignID", assignID);
    }

    public boolean isRevertible() {
        return getBoolean("revertible");
    }

    public void setRevertible(boolean revertible) {
        setBoolean("revertible", revertible);
    }

    public PriorityEnum getPriority() {
        return get("priority") == null ? null : PriorityEnum.getEnum(getInt("priority"));
    }

    public void setPriority(PriorityEnum priority) {
        put("priority", priority);
    }

    public void setCU(CtrlUnitInfo cu) {
        put("CU", cu);
    }
}
