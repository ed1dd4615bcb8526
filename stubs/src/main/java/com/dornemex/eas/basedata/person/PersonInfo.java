package com.dornemex.eas.basedata.person;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

/**
 * Stand-in for the host's person (table T_BD_PERSON).
 */
public class PersonInfo extends AbstractObjectValue {
    public String getName() {
        return getString("name");
    }

    public String getCell() {
        return getString("cell");
    }

    public void setCell(String cell) {
        setString("cell", cell);
    }

    public String getEmail() {
        return getString("email");
    }

    public void setEmail(String email) {
        setString("email", email);
    }

    public String getRtx() {
        return getString("rtx");
    }

    public BOSObjectType getBOSType() {
        return new BOSObjectType("80A1B2C3");
    }
}
