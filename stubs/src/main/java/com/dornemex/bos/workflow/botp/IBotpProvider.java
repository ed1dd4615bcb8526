package com.dornemex.bos.workflow.botp;

/**
 * Stand-in for the host's bill conversion (BOTP) provider; the class is named in the engine
 * configuration and the engine calls none of its members.
 */
public interface IBotpProvider {
}
