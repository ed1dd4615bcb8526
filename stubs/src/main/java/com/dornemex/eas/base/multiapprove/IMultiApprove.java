package com.dornemex.eas.base.multiapprove;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.eas.common.EASBizException;

/**
 * Stand-in for the host's approval service.
 */
public interface IMultiApprove {
    IObjectPK submit(MultiApproveInfo info) throws BOSException, EASBizException;
}
