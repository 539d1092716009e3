package com.ibm.dbb;

import com.ibm.dbb.build.BuildProperties;
import com.ibm.dbb.build.report.BuildReportFactory;
import com.ibm.dbb.dependency.DependencyScannerRegistry;
import com.ibm.dbb.dependency.internal.LogicalFileCache;
import com.ibm.dbb.metadata.MetadataStoreFactory;

/**
 * Clears the core library's static state, so that the next command run in the same JVM starts clean.
 */
public class StaticMemoryReset {

    private StaticMemoryReset() {}

    public static void reset() {
        BuildReportFactory.reset();
        DependencyScannerRegistry.reset();
        LogicalFileCache.reset();
        BuildProperties.clearProperties();
        MetadataStoreFactory.reset();
    }
}
