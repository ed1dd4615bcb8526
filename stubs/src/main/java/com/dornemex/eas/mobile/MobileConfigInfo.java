package com.dornemex.eas.mobile;

import com.dornemex.bos.dao.AbstractObjectValue;

/**
 * Stand-in for the host's message gateway settings (table T_MO_MOBILECONFIG): the channels bit
 * set (1 e-mail, 2 RTX, 4 SMS) and the gateway's host, port, login name and password.
 */
public class MobileConfigInfo extends AbstractObjectValue {
    public int getChannels() {
        return getInt("channels");
    }

    public String getHost() {
        return getString("host");
    }

    public void setHost(String host) {
        setString("host", host);
    }

    public String getPort() {
        return getString("port");
    }

    public void setPort(String port) {
        setString("port", port);
    }

    public String getLoginName() {
        return getString("loginName");
    }

    public String getPassword() {
        return getString("password");
    }
}
