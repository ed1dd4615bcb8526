package com.dornemex.eas.base.permission;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.eas.basedata.person.PersonInfo;

/**
 * Stand-in for the host's user (table T_PM_USER); its person is the row of FPERSONID.
 */
public class UserInfo extends AbstractObjectValue {
    public String getNumber() {
        return getString("number");
    }

    public String getName() {
        return getString("name");
    }

    public String getCell() {
        return getString("cell");
    }

    public String getEmail() {
        return getString("email");
    }

    public PersonInfo getPerson() {
        Object p = get("person");
        if (p instanceof PersonInfo) {
            return (PersonInfo) p;
        }
        String personId = getString("personId");
        if (personId == null) {
            return null;
        }
        PersonInfo person = new PersonInfo();
        person.put("id", personId);
        return person;
    }

    public void setPerson(PersonInfo person) {
        put("person", person);
        put("personId", person == null || person.get("id") == null ? null : person.get("id").toString());
    }

    public BOSObjectType getBOSType() {
        return new BOSObjectType("13B7DE7F");
    }
}
