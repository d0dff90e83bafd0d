/*
 * Stand-in for the host platform's system settings: reads them from the JVM's system properties.
 */
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key) {
        return System.getProperty(key);
    }
}
