package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.eas.base.permission.UserInfo;

import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the host's opinion record (T_WFR_OPTION): the opinion in each language (property
 * option_l1 ...), the bill, process, task and activity, the person, the result, the type, the
 * creator and the time.
 */
public class OptionInfo extends AbstractObjectValue {
    public BOSObjectType getBOSType() {
        return new BOSObjectType("3A5D6E7E");
    }

    public void setOption(String option, Locale locale) {
        put("option_" + locale.toString().toLowerCase(), option);
    }

    public void setOption(String option) {
        put("option", option);
    }

    public void setBillID(BOSUuid id) {
        put("billId", id);
    }

    public void setType(OptionType type) {
        put("type", type);
    }

    public void setPersonID(BOSUuid id) {
        put("personId", id);
    }

    public void setNextHandlerPersonID(BOSUuid id) {
        put("nextHandlerPersonId", id);
    }

    public void setResult(String result) {
        put("result", result);
    }

    public void setAssignmentID(BOSUuid id) {
        put("assignmentId", id);
    }

    public void setNextAssignid(BOSUuid id) {
        put("nextAssignId", id);
    }

    public void setCurrentAcinstID(BOSUuid id) {
        put("currentActInstId", id);
    }

    public void setActinstID(BOSUuid id) {
        put("actInstId", id);
    }

    public void setProcinstID(BOSUuid id) {
        put("procInstId", id);
    }

    public void setCreator(UserInfo creator) {
        put("creatorId", creator);
    }

    public void setCreateTime(Date time) {
        put("createTime", time);
    }
}
