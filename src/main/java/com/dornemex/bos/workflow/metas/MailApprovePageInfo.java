package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

/**
 * The approval mail page designed for an activity of a process (T_WFR_MAILAPPROVEPAGE): the
 * page design as JSON and its language.
 */
public class MailApprovePageInfo extends AbstractObjectValue {
    public BOSObjectType getBOSType() {
        return new BOSObjectType("3D7E6F0B");
    }

    public String getJsonInfo() {
        return getString("jsonInfo");
    }

    public String getLanguage() {
        return getString("language");
    }
}
