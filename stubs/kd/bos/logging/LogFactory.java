/*
 * Stand-in for the host platform's LogFactory: hands on to java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return (message, t) -> logger.log(Level.WARNING, message, t);
    }
}
