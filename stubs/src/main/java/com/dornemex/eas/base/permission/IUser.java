package com.dornemex.eas.base.permission;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.IObjectPK;

/**
 * Stand-in for the host's user service.
 */
public interface IUser {
    UserInfo getUserInfo(IObjectPK pk) throws BOSException;

    UserInfo getUserInfo(String oql) throws BOSException;
}
