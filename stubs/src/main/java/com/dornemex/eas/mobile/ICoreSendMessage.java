package com.dornemex.eas.mobile;

import com.dornemex.bos.IBOSObject;

/**
 * Stand-in for the host's base interface of the outgoing message services.
 */
public interface ICoreSendMessage extends IBOSObject {
}
