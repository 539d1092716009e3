package com.ibm.dbb.build.report;

/**
 * Holds the process-wide build report.
 */
public class BuildReportFactory {

    private static BuildReport buildReport = new NoopBuildReport();

    private BuildReportFactory() {}

    /**
     * Installs a new, empty in-memory report as the current one and returns it.
     */
    public static BuildReport createDefaultReport() {
        buildReport = new BuildReport();
        return buildReport;
    }

    /**
     * Returns the current report: a NoopBuildReport until createDefaultReport is called.
     */
    public static BuildReport getBuildReport() {
        return buildReport;
    }

    /**
     * Puts the NoopBuildReport back, so that the next command in the same JVM starts without a report.
     */
    public static void reset() { buildReport = new NoopBuildReport(); }
}
