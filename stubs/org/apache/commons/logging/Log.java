/*
 * Stand-in for the commons-logging interface of this name (the maker's own packages are not
 * taken): only the members this project calls.
 */
package org.apache.commons.logging;

/**
 * A named logger.
 */
public interface Log {

    /**
     * Logs a message at error level.
     * @param message the message
     */
    void error(Object message);
}
