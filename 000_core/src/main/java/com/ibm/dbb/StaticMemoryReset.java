package com.ibm.dbb;

import com.ibm.dbb.build.BuildProperties;
import com.ibm.dbb.build.report.BuildReportFactory;

/**
 * Clears the core library's static state, so that the next command run in the same JVM starts clean.
 */
public class StaticMemoryReset {

    private StaticMemoryReset() {}

    public static void reset() {
        BuildReportFactory.reset();
        BuildProperties.clearProperties();
    }
}
