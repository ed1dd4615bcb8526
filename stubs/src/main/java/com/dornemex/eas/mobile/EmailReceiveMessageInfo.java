package com.dornemex.eas.mobile;

import com.dornemex.bos.dao.AbstractObjectValue;

/**
 * Stand-in for the host's received mail, the parent an outgoing mail answers; known by its id.
 */
public class EmailReceiveMessageInfo extends AbstractObjectValue {
}
