package com.dornemex.bos.workflow.message;

import java.io.Serializable;

/**
 * Stand-in for the host's workflow message type.
 */
public interface IWfMessage extends Serializable {
}
