package com.dornemex.eas.mobile;

import com.dornemex.bos.BOSException;

/**
 * Stand-in for the host's gateway settings service.
 */
public interface IMobileConfig {
    MobileConfigCollection getMobileConfigCollection() throws BOSException;
}
