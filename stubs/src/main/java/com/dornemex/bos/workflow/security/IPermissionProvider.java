package com.dornemex.bos.workflow.security;

/**
 * Stand-in for the host's workflow permission provider; the class is named in the engine
 * configuration and the engine calls none of its members.
 */
public interface IPermissionProvider {
}
