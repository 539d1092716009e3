package com.ibm.dbb.build;

import java.util.Properties;

/**
 * Process-wide build properties, such as {@code dbb.command.reportOnly} or the repository client settings.
 */
public class BuildProperties {

    private static final Properties properties = new Properties();

    private BuildProperties() {}

    /**
     * Returns the value of a build property, or null when it is not set.
     */
    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Sets a build property; a null value removes it.
     */
    public static void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /**
     * Removes every build property.
     */
    public static void clearProperties() {
        properties.clear();
    }
}
