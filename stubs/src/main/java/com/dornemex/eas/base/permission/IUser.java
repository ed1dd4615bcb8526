package com.dornemex.eas.base.permission;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.eas.common.EASBizException;

/**
 * Stand-in for the host's user service.
 */
public interface IUser {
    UserInfo getUserInfo(IObjectPK pk) throws BOSException;

    UserInfo getUserInfo(String oql) throws BOSException, EASBizException;
}
