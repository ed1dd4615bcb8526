package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.IObjectPK;

/**
 * Stand-in for the host's opinion record service.
 */
public interface IOption {
    IObjectPK addnew(OptionInfo info) throws BOSException;
}
