package com.ibm.dbb.build;

/**
 * The toolkit's version, as named in the jar manifest.
 */
public class VersionInfo {

    private static final VersionInfo instance = new VersionInfo();

    private VersionInfo() {}

    public static VersionInfo getInstance() {
        return instance;
    }

    /**
     * @return the implementation version of the toolkit's jar, or 1.0.0 when run from unpackaged classes
     */
    public String getVersion() {
        String version = VersionInfo.class.getPackage().getImplementationVersion();
        return version != null ? version : "1.0.0";
    }
}
