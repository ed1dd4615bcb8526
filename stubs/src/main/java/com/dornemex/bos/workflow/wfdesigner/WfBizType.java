package com.dornemex.bos.workflow.wfdesigner;

import java.io.Serializable;

/**
 * Stand-in for the host's activity business type: id, number and name.
 */
public class WfBizType implements Serializable {
    private String id;
    private String number;
    private String name;

    public WfBizType(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
