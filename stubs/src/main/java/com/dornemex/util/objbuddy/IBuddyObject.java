package com.dornemex.util.objbuddy;

/**
 * Stand-in for the host's buddy object: it follows the life of the object it belongs to.
 */
public interface IBuddyObject {
    void initialize();

    void operationPerformed(String operation);

    void terminate();
}
