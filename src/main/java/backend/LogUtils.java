/*
 * Builds a log tag by putting a fixed prefix before the class's simple name.
 */
package backend;

/**
 * Log helpers shared by every class.
 */
public class LogUtils {

    private static final String PREFIX = "Photo2Fun.";

    public static String getLogTag(Class<?> clazz) {
        return PREFIX + clazz.getSimpleName();
    }

}
