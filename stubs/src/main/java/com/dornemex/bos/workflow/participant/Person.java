package com.dornemex.bos.workflow.participant;

import java.io.Serializable;

/**
 * Stand-in for the host's workflow participant: a user id, the employee (person) id bound to
 * the user, and the name.
 */
public class Person implements Serializable {
    private final String userId;
    private final String employeeId;
    private final String name;

    public Person(String userId, String employeeId, String name) {
        this.userId = userId;
        this.employeeId = employeeId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getName() {
        return name;
    }

    /** The employee's name (the stand-in keeps one name for every locale). */
    public String getEmployeeName(java.util.Locale locale) {
        return name;
    }
}
