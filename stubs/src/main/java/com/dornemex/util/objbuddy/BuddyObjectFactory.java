package com.dornemex.util.objbuddy;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's buddy object factory: the buddy logs each operation performed on its
 * owner, with the owner's class and identity.
 */
public final class BuddyObjectFactory {
    private static final Logger logger = Logger.getLogger(BuddyObjectFactory.class);

    private BuddyObjectFactory() {
    }

    public static IBuddyObject getInstance(final Object owner) {
        final String name = owner.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(owner));
        return new IBuddyObject() {
            public void initialize() {
                logger.info(name + " initialized");
            }

            public void operationPerformed(String operation) {
                logger.info(name + " " + operation);
            }

            public void terminate() {
                logger.info(name + " terminated");
            }
        };
    }
}
