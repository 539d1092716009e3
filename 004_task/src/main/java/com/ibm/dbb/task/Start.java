package com.ibm.dbb.task;

import com.ibm.dbb.EnvVars;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.report.BuildReportFactory;
import com.ibm.dbb.task.configuration.BuildContext;
import com.ibm.dbb.task.configuration.TaskVariables;
import com.ibm.dbb.task.internal.TaskUtilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;

/**
 * Prepare the build environment and perform other start up tasks.
 * <ul>
 * <li>Print the build start time (variable <b>START_TIME</b>)</li>
 * <li>Log user information</li>
 * <li>Set the HLQ (variable <b>HLQ</b>) to any HLQ command line
 * option, or if undefined use the user id from the environment</li>
 * <li>Set and prepare the logs directory</li>
 * <li>Initialize the default build report</li>
 * <li>Initialize the build list (variable <b>BUILD_LIST</b>)</li>
 * <li>Initialize the files processed count (variable
 * <b>FILES_PROCESSED</b>)</li>
 * </ul>
 * 
 * configuration
 * <ul>
 * <li><b>timeFormat</b> - (Optional) The format of the time values.</li>
 * <li><b>logOutput</b> - (Optional) The path to the logs output directory.
 * Defaults to <b>$WORKSPACE/$APP_DIR_NAME/logs</b>. Will be deleted
 * at startup unless <b>clearLogsDirectory</b> is false.</li>
 * <li><b>clearLogsDirectory</b> - (Optional) Whether to clear the logs directory.
 * Defaults to true.</li>
 * </ul>
 * 
 * command line
 * <ul>
 * <li><b>{@code TaskConstants.OPTION.HLQ}</b> - (Optional) Value for the high level qualifier.</li>
 * </ul>
 * 
 * variables
 * <ul>
 * <li><b>START_TIME</b> - The starting time as a Java Date object.</li>
 * <li><b>HLQ</b> - The final high level qualifier.</li>
 * <li><b>TIME_FORMAT</b> - The format of the time values.</li>
 * <li><b>LOGS</b> - The output directory of the build logs.</li>
 * <li><b>BUILD_LIST</b> - List of files to be built</li>
 * <li><b>FILES_PROCESSED</b> - The number of files processed.</li>
 * </ul>
 * 
 *
 */
public class Start extends AbstractTask {

    private static final String TIME_FORMAT = "timeFormat";
    private static final String LOG_OUTPUT = "logOutput";
    private static final String CLEAR_LOGS = "clearLogsDirectory";


    public Start(BuildContext context, TaskVariables config) {
        super(context, config);
    }

    @Override
     /**
     * prepare the build environment and perform other start up tasks.
     */
    public Integer execute() throws BuildException {

              // Get the timestamp format and use default if not found
        String timestampFormat;
        // This default matches the fallback in MetadataInit, which reads TIME_FORMAT to build the
        // default result label.
        if ((timestampFormat = config.getStringVariable(Start.TIME_FORMAT)) == null) {
            String defaultTimestampFormat = "yyyyMMdd.HHmmss.SSS";
            logger.debug("Configuration variable '{}' undefined. Using default: {}", Start.TIME_FORMAT, defaultTimestampFormat);
            timestampFormat = defaultTimestampFormat;
        }
        logger.debug(String.format("timestampFormat: %s", timestampFormat));
        // Published for later tasks. MetadataInit uses it for the default result label.
        context.setVariable("TIME_FORMAT", timestampFormat);

        // Print the build start time
        SimpleDateFormat sdf = new SimpleDateFormat(timestampFormat);
        // START_TIME must already be set in the context as a Date. This task only formats it.
        Date startTime = (Date) context.getVariable("START_TIME");
        logger.debug(String.format("startTime: %s", startTime));
        System.out.println("> Build start at " + sdf.format(startTime));

        // Print who started the build
        String sysname = TaskUtilities.getSystemName();
        // The 'Unknown' fallbacks apply only to this message. The HLQ below reads the user name
        // again, so it may stay null.
        if (sysname == null)
            sysname = "Unknown";
        String user = EnvVars.getUserName();
        if (user == null)
            user = "Unknown";
        System.out.println(String.format("> Started by '%s' on '%s'", user, sysname));

        // Get the High Level Qualifier
        String hlq = EnvVars.getUserName();
        CommandLine commandLine = getCommandLine();
        // The command line option, when present, wins over the user name.
        if (commandLine.hasOption(TaskConstants.OPTION.HLQ))
            hlq = commandLine.getOptionValue(TaskConstants.OPTION.HLQ);
        else
            logger.debug("No hlq command line option found. Using default: {}", hlq);
        logger.debug(String.format("hlq: %s", hlq));
        context.setVariable("HLQ", hlq);

        // Get the user define logs directory or use the default
        File logsDir;
        String logOutput = config.getStringVariable(Start.LOG_OUTPUT);
        if (logOutput != null) {
            logsDir = new File(logOutput);
        } else {
            // Default example: WORKSPACE '/ws' and APP_DIR_NAME 'app' give '/ws/app/logs'.
            File applicationDir = new File(context.getStringVariable("WORKSPACE"), context.getStringVariable("APP_DIR_NAME"));
            logsDir = new File(applicationDir, "logs");
            logger.debug("Configuration variable 'logOutput' is undefined. Using default $WORKSPACE/$APP_DIR_NAME/logs: {}",
                    logsDir.getAbsolutePath());
        }
        context.setVariable("LOGS", logsDir.getAbsolutePath());

        // Clear the logs directory by default
        Boolean clearLogs = config.getBooleanVariable(Start.CLEAR_LOGS);
        // Only an explicit false keeps old logs. An unset value clears them.
        if (clearLogs == null || clearLogs) {
            logger.debug("Clearing logs directory {}", logsDir.getAbsolutePath());
            deleteDirectory(logsDir);
        }

        // Make sure the logs directory exists and create it if it doesn't
        logger.debug("Creating logs directory {}", logsDir.getAbsolutePath());
        // deleteDirectory removes the directory itself, so it is recreated here. mkdirs also
        // creates any missing parents.
        logsDir.mkdirs();

        // Create a default report. This report will store all the status messages of the build.

        logger.debug("Creating default build report");
        BuildReportFactory.createDefaultReport();

        // Initialize empty build list and set to BUILD_LIST variable
        logger.debug("Initializing empty build list");
        List<String> buildList = new ArrayList<>();
        // A mutable empty list, so later tasks can append files to build.
        context.setVariable("BUILD_LIST", buildList);

        // Initialize files processed variable
        context.setVariable("FILES_PROCESSED", 0);

        logger.debug("Final Context: {}", context.toString());

        return 0;
    }

    /**
     * Delete a directory and its content.
     * 
     * @param directory
     * @return boolean True if directory was completely deleted
     */
    private static boolean deleteDirectory(File directory) {
        // Check if the file exists
        if (!directory.exists()) {
            return false;
        }

        // Get all the files and directories from the directory
        File[] allFilesAndFolders = directory.listFiles();
        // Go through each file and folder and recursively delete
        if (allFilesAndFolders != null) {
            // Children are deleted depth-first because File.delete fails on a non-empty directory.
            // Their results are ignored, so a child left behind shows only as a false result for
            // its parent. For a plain file listFiles gives null, and the file is deleted directly.
            for (File file : allFilesAndFolders) {
                deleteDirectory(file);
            }
        }

        // Delete the main directory
        return directory.delete();
    }
}
