package com.dornemex.eas.basedata.org;

import com.dornemex.bos.dao.AbstractObjectValue;

/**
 * Stand-in for the host's control unit: an org unit known by its id.
 */
public class CtrlUnitInfo extends AbstractObjectValue {
}
