package com.dornemex.bos.workflow.enactment.message;

/**
 * Stand-in for the host's workflow message manager of an engine; the engine only creates it.
 */
public class WfMessageManager {
}
