package com.dornemex.bos;

/**
 * Stand-in for the host's business object interface: what BOSObjectFactory creates.
 */
public interface IBOSObject {
}
