/*
 * Closes out a build: it measures the time elapsed since the START_TIME context variable and
 * counts the BUILD_LIST entries. When a build result exists, it records those figures, the status,
 * the state and each source directory's git URL and hash on it, and copies all its properties into
 * a report record. The report is then saved as JSON and HTML under LOGS, and both files are read
 * back into the build result. Afterwards it removes the preview collection in preview mode, writes
 * the file-list logs, prints a summary and maps STATUS to the task's return code.
 */
package com.ibm.dbb.task.framework;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.report.BuildReport;
import com.ibm.dbb.build.report.BuildReportFactory;
import com.ibm.dbb.build.report.records.PropertiesRecord;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.internal.TaskUtilities;
import com.ibm.dbb.utils.GitUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class Finish extends AbstractTask {

    /** Built-in config variable: Encoding of the generated log files */
    public static final String LOG_ENCODING = "logEncoding";

    /** Build result property: files processed */
    private final static String FILES_PROCESSED = "filesProcessed";

    /** Build result property: duration */
    public final static String DURATION = "duration";

    /** Built-in config variable: fail on warning */
    public static final String FAIL_ON_WARNING = "failOnWarning";

    public Finish(BuildContext context, TaskVariables config) {
        super(context, config);
    }

    @Override
    public Integer execute() throws BuildException, IOException {

        // start time
        long startTime = ((Date) context.getVariable("START_TIME")).getTime();

        Date endTime = new Date();

        // Elapsed milliseconds, e.g. a start at 10:00:00.000 and an end at 10:01:05.500 give
        // 65500.
        long duration = endTime.getTime() - startTime;

        // filesProcessed
        Set<String> buildList = context.getSetStringVariable("BUILD_LIST", new LinkedHashSet<>());
        // An unset BUILD_LIST falls back to an empty set, so the count is then 0.
        Integer filesProcessed = buildList.size();

        BuildReport buildReport = BuildReportFactory.getBuildReport();

        // Save result status properties in BuildResult dataset
        BuildResult buildResult = getBuildResult();
        // Without a build result, no properties are stored and the report lacks the
        // DBB.BuildResultProperties record, but the JSON, HTML and log files are still written.
        if (buildResult != null) {
            buildResult.setProperty(FILES_PROCESSED, String.valueOf(filesProcessed));
            buildResult.setProperty(DURATION, formatDuration(duration));

            // First step is to update build state in the DBB collection before generating the BuildReport.html
            buildResult.setState(2);
		
            // STATUS is read here for the stored result and read again near the end to pick the
            // exit code.
            Integer status = context.getIntegerVariable("STATUS");
            verifyRequiredVariable(status, "STATUS");
            buildResult.setStatus(status);

            String workspace = context.getStringVariable("WORKSPACE");
            verifyRequiredVariable(workspace, "WORKSPACE");

            List<String> sourceDirs = context.getListStringVariable("SOURCE_DIRS", new ArrayList<>());
            // Each directory is resolved against the workspace before querying git. The keys keep
            // the directory as configured, e.g. "app" yields ":githash:app". A null hash or URL is
            // simply not stored.
            for (String dir : sourceDirs) {
                File absoluteDir = new File(TaskUtilities.getAbsolutePath(dir, workspace));
                String gitHash = GitUtilities.getCurrentGitHash(absoluteDir);
                String gitUrl = GitUtilities.getOriginURL(absoluteDir);
                if (gitUrl != null) {
                    buildResult.setProperty(":giturl:" + dir, gitUrl);
                }
                if (gitHash != null) {
                    buildResult.setProperty(":githash:" + dir, gitHash);
                }
            }

            // Create a BuildReport record with the DBB.BuildResultProperties
            PropertiesRecord buildReportRecord = new PropertiesRecord("DBB.BuildResultProperties");
            // The copy takes every property present at this point, so it must follow the
            // setProperty calls above or those values would be missing from the report.
            List<String> buildResultProps = buildResult.getPropertyNames();
            for (String buildResultPropName : buildResultProps) {
                buildReportRecord.addProperty(buildResultPropName, buildResult.getProperty(buildResultPropName));
            }
            buildReport.addRecord(buildReportRecord);
        }

        // With a null LOGS value, the File(String, String) constructor treats the child name alone
        // as the path, relative to the working directory.
        String outputDirectory = context.getStringVariable("LOGS");

        // build report data (JSON)
        File buildReportJson = new File(outputDirectory, "BuildReport.json");
        if (logger.isInfoEnabled()) {
            System.out.format("> Writing build report data to \"%s\"%n", buildReportJson);
        }
        // The JSON is saved before the HTML is generated, and both files must exist before they
        // are reopened for the build result below.
        buildReport.save(buildReportJson);

        // build report (HTML)
        File buildReportHtml = new File(outputDirectory, "BuildReport.html");
        if (logger.isInfoEnabled()) {
            System.out.format("> Writing build report to \"%s\"%n", buildReportHtml);
        }
        try {
            buildReport.generateHTML(buildReportHtml);
        } catch (IOException e) {
            // HTML generation failures are rethrown as BuildException, so the task fails before
            // the file lists are written.
            throw new BuildException(e);
        }

        // If it exists, save BuildReport HTML and JSON in BuildResult
        if (buildResult != null) {
            // Try-with-resources closes both streams once the build result has consumed them, even
            // if the second open or either setter throws.
            try (FileInputStream htmlFis = new FileInputStream(buildReportHtml);
                    FileInputStream jsonFis = new FileInputStream(buildReportJson)) {
                buildResult.setBuildReport(htmlFis);
                buildResult.setBuildReportData(jsonFis);
            }
        }

        // Remove the preview collection if in preview mode
        Boolean previewMode = context.getBooleanVariable("IS_PREVIEW_MODE", Boolean.valueOf(false));
        // IS_PREVIEW_MODE defaults to false when unset. Preview analysis uploads into the
        // "preview" collection, so it is dropped here.
        if (previewMode) {
            BuildGroup buildGroup = this.getBuildGroup();
            if (buildGroup != null && buildGroup.collectionExists("preview")) {
                buildGroup.deleteCollection("preview");
            }
        }

        // build report encoding
        String buildReportEncoding = config.getStringVariable(LOG_ENCODING);
        // The task's own logEncoding setting takes precedence. The context LOG_ENCODING is
        // consulted and checked only when that setting is absent.
        if (buildReportEncoding == null) {
            buildReportEncoding = context.getStringVariable("LOG_ENCODING");
            verifyRequiredContextVariable(buildReportEncoding, "LOG_ENCODING");
        }
        logger.debug("Build report encoding: {}", buildReportEncoding);

        // log files

        // build list
        File buildListLog = new File(outputDirectory, "buildList.txt");

        if (logger.isInfoEnabled()) {
            System.out.format("> Writing build list to \"%s\"%n", buildListLog);
        }
        // The build list file is always written, even when empty, unlike the changed, renamed and
        // deleted lists below.
        TaskUtilities.writeListFile(buildListLog, buildList, buildReportEncoding);

        // changed files
        Set<String> changedFiles = context.getSetStringVariable("CHANGED_FILES");
        // These lists have no default, so a null or empty set skips writing the file entirely.
        if (changedFiles != null && !changedFiles.isEmpty()) {
            File changedFilesLog = new File(outputDirectory, "changedFiles.txt");

            if (logger.isInfoEnabled()) {
                System.out.format("> Writing changed file list to \"%s\"%n", changedFilesLog);
            }
            TaskUtilities.writeListFile(changedFilesLog, changedFiles, buildReportEncoding);
        }

        // renamed files
        Set<String> renamedFiles = context.getSetStringVariable("RENAMED_FILES");
        if (renamedFiles != null && !renamedFiles.isEmpty()) {
            File renamedFilesLog = new File(outputDirectory, "renamedFiles.txt");

            if (logger.isInfoEnabled()) {
                System.out.format("> Writing renamed file list to \"%s\"%n", renamedFilesLog);
            }
            TaskUtilities.writeListFile(renamedFilesLog, renamedFiles, buildReportEncoding);
        }

        // deleted files
        Set<String> deletedFiles = context.getSetStringVariable("DELETED_FILES");
        if (deletedFiles != null && !deletedFiles.isEmpty()) {
            File deletedFilesLog = new File(outputDirectory, "deletedFiles.txt");

            if (logger.isInfoEnabled()) {
                System.out.format("> Writing deleted file list to \"%s\"%n", deletedFilesLog);
            }
            TaskUtilities.writeListFile(deletedFilesLog, deletedFiles, buildReportEncoding);
        }

        String timestampFormat = context.getStringVariable("TIME_FORMAT");
        if (timestampFormat == null) {
            // Fallback pattern used when TIME_FORMAT is not configured. It gives a dotted date,
            // time and milliseconds stamp.
            timestampFormat = "yyyyMMdd.HHmmss.SSS";
        }
		
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timestampFormat);
	System.out.println(String.format("> Build ended at %s", simpleDateFormat.format(endTime)));	
        // Prints whole minutes and the leftover seconds: 65500 ms gives 1 minute, then 65 − 60 = 5
        // seconds, printed "01 min, 05 sec".
        System.out.println(String.format("> Duration of build : %02d min, %02d sec",
                TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
        System.out.println(String.format("> Total files processed : %s", filesProcessed));
        int rc = 0;
        Integer status = context.getIntegerVariable("STATUS");
        verifyRequiredVariable(status, "STATUS");
        String statusText;
        Boolean failOnWarning = config.getBooleanVariable(FAIL_ON_WARNING, Boolean.valueOf(false));
        logger.debug("failOnWarning: {}", failOnWarning);
        // 0 (clean) and 4 (preview) return 0. 2 (warning) returns 2 only when failOnWarning is
        // true. 1 (error) returns 1. Any other value prints "Unknown (n)" and returns 0.
        switch (status) {
        case 0:
            statusText = "CLEAN";
            break;
        case 4:
            statusText = "PREVIEW";
            break;
        case 2:
            statusText = "WARNING";
            if (failOnWarning) {
                rc = 2;
            }
            break;
        case 1:
            statusText = "ERROR";
            rc = 1;
            break;
        default:
            statusText = String.format("Unknown (%s)", status);
        }
        System.out.println("> Build Status : " + statusText);

        return rc;
    }

    /**
     * Splits milliseconds into unpadded hours:minutes:seconds, e.g. 3725000 ms is 1 hour, leaving
     * 125000 ms, which is 2 minutes, leaving 5000 ms, which is 5 seconds, giving "1:2:5". Hours
     * are not capped at 24.
     */
    private String formatDuration(long milliseconds) {

        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(
                milliseconds - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

        String hourStr = String.valueOf(hours);
        String minuteString = String.valueOf(minutes);
        String secondString = String.valueOf(seconds);

        return hourStr + ":" + minuteString + ":" + secondString;
    }

}
