package com.ibm.dbb;

import com.ibm.dbb.build.BuildProperties;

/**
 * Clears the core library's static state, so that the next command run in the same JVM starts clean.
 */
public class StaticMemoryReset {

    private StaticMemoryReset() {}

    public static void reset() {
        BuildProperties.clearProperties();
    }
}
