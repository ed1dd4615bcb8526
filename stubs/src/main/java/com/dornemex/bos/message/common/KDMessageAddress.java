package com.dornemex.bos.message.common;

import java.io.Serializable;

/**
 * Stand-in for the host's message address: a device name ("mp:sms", "mp:mail", "mp:im", or a
 * data center) and the detail on it (number, e-mail address).
 */
public class KDMessageAddress implements Serializable {
    private final String deviceName;
    private final String detail;

    public KDMessageAddress(String deviceName, String detail) {
        this.deviceName = deviceName;
        this.detail = detail;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDetail() {
        return detail;
    }

    public String toString() {
        return deviceName + ":" + detail;
    }
}
