package com.dornemex.eas.basedata.person;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.IObjectPK;

/**
 * Stand-in for the host's person service.
 */
public interface IPerson {
    PersonInfo getPersonInfo(IObjectPK pk) throws BOSException;
}
