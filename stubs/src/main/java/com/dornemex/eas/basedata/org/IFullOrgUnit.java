package com.dornemex.eas.basedata.org;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.IObjectPK;

/**
 * Stand-in for the host's org unit service.
 */
public interface IFullOrgUnit {
    FullOrgUnitInfo getFullOrgUnitInfo(IObjectPK pk) throws BOSException;
}
