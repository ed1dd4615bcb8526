package com.dornemex.eas.mobile;

import com.dornemex.bos.dao.AbstractObjectValue;

/**
 * Stand-in for the host's message settings of a user (table T_MO_USERMSGCONFIG): the channels
 * bit set for common and for important messages.
 */
public class UserMessageConfigInfo extends AbstractObjectValue {
    public int getReceiveCommon() {
        return getInt("receiveCommon");
    }

    public void setReceiveCommon(int channels) {
        setInt("receiveCommon", channels);
    }

    public int getReceiveImportant() {
        return getInt("receiveImportant");
    }

    public void setReceiveImportant(int channels) {
        setInt("receiveImportant", channels);
    }
}
