/*
 * Stand-in for the commons-logging factory of this name (the maker's own packages are not
 * taken): it hands each Log on to java.util.logging, so errors go where the JDK's logging
 * sends them (standard error by default).
 */
package org.apache.commons.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates Log instances named after a class.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /**
     * @param clazz the class whose name the log takes
     * @return a Log writing to the java.util.logging logger of that name
     */
    public static Log getLog(Class<?> clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return message -> logger.logp(Level.SEVERE, clazz.getName(), null, String.valueOf(message));
    }
}
