package com.ibm.dbb.task.framework;

import com.ibm.dbb.EnvVars;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.build.report.BuildReportFactory;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskConstants;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.configuration.ConfigurationException;
import com.ibm.dbb.task.internal.TaskUtilities;
import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Task that starts a build.
 * 
 * 
 * Input Arguments
 *  - APP_DIR
 * 
 * Output Arguments
 *  - Updates all required context variables
 * 
 */
public class Start extends AbstractTask {

	/**
	 * Configuration constants.
	 */
	public static final String TIME_FORMAT = "timeFormat";
	public static final String LOG_OUTPUT = "logOutput";
	public static final String LOG_ENCODING = "logEncoding";
	public static final String CLEAR_LOGS = "clearLogsDirectory";
	public static final String EXCEPTION_TASK_LIST = "exceptionTaskList";
	public static final String SOURCE_DIRS = "sourceDirs";
	
	/**
	 * Task constructor.
	 *
	 * @param context An Build Context object
	 * @param config A Task Configuration object
	 */
	public Start(BuildContext context, TaskVariables config) {
		super(context, config);
	}
	
	@Override
	public Integer execute() throws BuildException, IOException {
		
		String timestampFormat;
		
		// A null setting selects the default pattern. A malformed pattern makes the
		// SimpleDateFormat constructor below throw IllegalArgumentException.
		if ((timestampFormat = config.getStringVariable(TIME_FORMAT)) == null) {
			// Display timestamps using the standard time format, e.g. "yyyyMMdd.HHmmss.SSS"
			final String defaultTimestampFormat = "yyyyMMdd.HHmmss.SSS";
			logger.debug("Configuration variable '{}' undefined. Using default: {}", TIME_FORMAT, defaultTimestampFormat);
			timestampFormat = defaultTimestampFormat;
		}
		logger.trace(String.format("timestampFormat: %s", timestampFormat));
		context.setVariable("TIME_FORMAT", timestampFormat);
		
		SimpleDateFormat sdf = new SimpleDateFormat(timestampFormat);
		// START_TIME must already hold a Date in the context.
		Date startTime = (Date) context.getVariable("START_TIME");
		logger.trace(String.format("startTime: %s", startTime));
		System.out.println("> Build start at " + sdf.format(startTime));
		
		// Set the exception task list.
		Object exceptionTaskListVar= config.getVariable(EXCEPTION_TASK_LIST);
		// A string adds one task name, a list adds each element, and any other type is ignored.
		// Names are appended to the existing context list rather than replacing it.
		if(exceptionTaskListVar != null) {
			if(exceptionTaskListVar instanceof String) { // user defined a single exception task
				context.getListStringVariable("EXCEPTION_TASK_LIST").add((String) exceptionTaskListVar);
			}
			else if(List.class.isAssignableFrom(exceptionTaskListVar.getClass())) { // user defined a list of tasks to consider exceptions
				for(String taskName : (List<String>)exceptionTaskListVar) {
					context.getListStringVariable("EXCEPTION_TASK_LIST").add(taskName);
				}
			}
		}
		else {
			// By default, Finish is the only task we consider an exception task
			context.getListStringVariable("EXCEPTION_TASK_LIST").add(com.ibm.dbb.task.framework.Finish.class.getSimpleName());
		}
		
		// Print system information
		String sysname = TaskUtilities.getSystemName();
		if (sysname == null) {
			sysname = "Unknown";
		}
		
		String user = EnvVars.getUserName();
		if (user == null) {
			user = "Unknown";
		}
		System.out.println(String.format("> Started by '%s' on '%s'", user, sysname));
		
		// Setup empty temporary file cache
		context.setVariable("COPIED_FILE_CACHE", new HashSet<String>());
	
		// Setup logs directory
		String logOutput = config.getStringVariable(LOG_OUTPUT);
		if (logOutput != null) {
			File logsDir = new File(logOutput);
			// A relative logOutput is resolved under APP_DIR. When logOutput is absent, LOGS must
			// already be set in the context.
			if (! logsDir.isAbsolute()) {
				logsDir = new File(context.getStringVariable("APP_DIR"), logsDir.getPath());
			}
			context.setVariable("LOGS", logsDir.getPath());
		}
		
		String logsDirName = context.getStringVariable("LOGS");
		verifyRequiredVariable(logsDirName, "LOGS");
		File logsDir = new File(logsDirName);
		
		// Delete old logs directory
		Boolean clearLogs = config.getBooleanVariable(CLEAR_LOGS, Boolean.TRUE);
		// This defaults to true, so the whole logs tree is removed before it is recreated unless
		// the configuration turns it off.
		if (clearLogs) {
			logger.debug("Clearing logs directory {}", logsDir.getPath());
			deleteDirectory(logsDir);
		}
		
		// Create new logs directory
		logger.debug("Creating logs directory {}", logsDir.getPath());
		logsDir.mkdirs();

		// Setup Encoding
		String logEncoding = config.getStringVariable(LOG_ENCODING, Utils.retrieveEncoding());
		
		// Override LOG_ENCODING config with --log-encoding CLI argument if present
		if(getCommandLine().hasOption(TaskConstants.OPTION.LOG_ENCODING)) {
			logEncoding = getCommandLine().getOptionValue(TaskConstants.OPTION.LOG_ENCODING);
		}
		
		context.setVariable("LOG_ENCODING", logEncoding);
		
		// Build Reporting
		logger.debug("Creating default build report");
		BuildReportFactory.createDefaultReport();

    	// Initialize source list
		logger.debug("Initializing empty source list");
		// LinkedHashSet keeps insertion order and drops duplicate entries.
		Set<String> sourceList = new LinkedHashSet<String>();
		context.setVariable("SOURCE_LIST", sourceList);
		
    	// Initialize build list
		logger.debug("Initializing empty build list");
		Set<String> buildList = new LinkedHashSet<String>();
		context.setVariable("BUILD_LIST", buildList);
		
		// Initialize source directories
		logger.debug("Initializing source directories");
	
		List<String> sourceDirs= config.getListStringVariable(SOURCE_DIRS, new ArrayList<>());
		String dir;
	
		// With no sourceDirs configured, the application directory name is the only source
		// directory and WORKSPACE is not checked.
		if (sourceDirs.isEmpty()) {
			dir = context.getStringVariable("APP_DIR_NAME");
			verifyRequiredVariable(dir, "APP_DIR_NAME");
			sourceDirs.add(dir);
		}
		// Loop through and validate source directories
		else {
			String workspace = context.getStringVariable("WORKSPACE");
			verifyRequiredVariable(workspace, "WORKSPACE");
			
			for(int i = 0; i < sourceDirs.size(); i++) {
				dir = sourceDirs.get(i);
				
				// Modify source dir reference based on location in workspace
				dir = TaskUtilities.relativizePath(dir, workspace);

				// Verify the directory exists
				String absoluteDir = TaskUtilities.getAbsolutePath(dir, workspace);

				// Each entry is stored back in its relativized form. The first entry that does not
				// exist under the workspace aborts the task.
				if(!new File(absoluteDir).exists()) {
					throw new ConfigurationException(ZBuilderMessages.getMessage("Task_START_SOURCE_DIR_NOT_FOUND", dir));
				}
				
				// Add to list of sourceDirs
				sourceDirs.set(i, dir);
			}
		}

		context.setVariable("SOURCE_DIRS", sourceDirs);
		logger.debug("Initialized source directories: {}", sourceDirs);
		logger.trace("Final Context: {}", context.toString());

		return 0;
	}
	

	/**
	 * Children are removed before their parent, because File.delete fails on a non-empty
	 * directory. listFiles returns null for a plain file, which ends the recursion. Returns false
	 * when the directory does not exist.
	 */
	private static boolean deleteDirectory(File directory) {
		if(!directory.exists()){
            return false;
        }
 
        File[] allFilesAndFolders = directory.listFiles();
        if(allFilesAndFolders!=null) {
        	for(File file : allFilesAndFolders){
                deleteDirectory(file);
            }
        }
        return directory.delete();
	}

}
