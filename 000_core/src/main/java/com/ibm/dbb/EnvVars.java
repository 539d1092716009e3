package com.ibm.dbb;

/**
 * The toolkit's environment: the toolkit, configuration and build directories and the user running the build.
 * Each directory is read from the JVM system property of its name first, then from the environment variable.
 */
public class EnvVars {

    private EnvVars() {}

    /**
     * @return the path to the toolkit directory (DBB_HOME), or null when it is not set
     */
    public static String getDBBHome() {
        return get("DBB_HOME");
    }

    /**
     * @return the path to the toolkit's configuration directory (DBB_CONF), or null when it is not set
     */
    public static String getDBBConf() {
        return get("DBB_CONF");
    }

    /**
     * @return the path to the build instructions directory (DBB_BUILD), or null when it is not set
     */
    public static String getDBBBuild() {
        return get("DBB_BUILD");
    }

    /**
     * @return the name of the user running the build
     */
    public static String getUserName() {
        return System.getProperty("user.name");
    }

    private static String get(String name) {
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }
}
