package com.dornemex.bos.workflow.participant;

import java.io.Serializable;

/**
 * Stand-in for the host's participant with its user number (getUserId gives the number).
 */
public class PersonAllInfo implements Serializable {
    private final Person person;
    private final String userNumber;

    public PersonAllInfo(Person person, String userNumber) {
        this.person = person;
        this.userNumber = userNumber;
    }

    public Person getPerson() {
        return person;
    }

    public String getUserId() {
        return userNumber;
    }
}
