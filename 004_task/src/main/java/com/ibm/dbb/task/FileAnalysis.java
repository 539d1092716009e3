package com.ibm.dbb.task;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.task.configuration.BuildContext;
import com.ibm.dbb.task.configuration.TaskVariables;
import com.ibm.dbb.task.internal.TaskUtilities;
import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.util.List;

import org.apache.commons.cli.CommandLine;

public class FileAnalysis extends AbstractTask {
    public final static String BUILD_LIST_FILE_EXTENSION = "buildListFileExtension";
    public final static String EXCLUDE_FILE_LIST = "excludeFileList";
	
	/**
	 * DBB build task for modifying and processing to build list
	 * 
	 * @param context
	 * @param config 
	 */
	public FileAnalysis(BuildContext context, TaskVariables config) {
		super(context, config);
	}

	
	/**
	 * @return Integer indicating task success, where 0 is success and non-zero is failure.
	 * Task mutates BuildList and updates record for scanned files.
	 */
	@Override
	public Integer execute() throws BuildException {

		Boolean languageIsConfigured = context.getBooleanVariable("LANGUAGE_IS_CONFIGURED", false);
		if (! languageIsConfigured) {
			logger.warn(ZBuilderMessages.getMessage("Task_NO_LANGUAGE_CONFIGURED", getClass().getSimpleName()));
		}
		
		// Acquire command line
		CommandLine commandLine = getCommandLine();
		verifyRequiredVariable(commandLine, "COMMAND_LINE");
		
		List<String> buildFiles = commandLine.getArgList();
		// The first two command-line arguments are not build files. With two or fewer arguments
		// the task fails with 1 and leaves BUILD_LIST unchanged.
		if (buildFiles == null || buildFiles.size() <= 2) {
			return 1;
		}
		
		buildFiles = buildFiles.subList(2, buildFiles.size());
		logger.debug("Initial buildFiles: {}", buildFiles);

		// Required workspace Task
		String workspace = (String) context.getStringVariable("WORKSPACE");
		verifyRequiredVariable(workspace, "WORKSPACE");
		
		// Required app_dir Task
		String appDirName = (String) context.getStringVariable("APP_DIR_NAME");
		verifyRequiredVariable(appDirName, "APP_DIR_NAME");
		
        // Defaults to "txt" when the task configuration does not set it.
        String buildListFileExtension = config.getStringVariable(BUILD_LIST_FILE_EXTENSION, "txt");
        
        // Process build files into build list
        List<String> buildList = TaskUtilities.processBuildFiles(buildFiles, context.getListStringVariable("BUILD_LIST"), workspace, appDirName, config.getListStringVariable(EXCLUDE_FILE_LIST), buildListFileExtension, logger);
		
		BuildGroup buildGroup = getBuildGroup();
		// Only upload logical files when user specifies build group
		if (buildGroup != null) {
            // A scan failure aborts the task unless continueOnScanFailure is true.
            List<LogicalFile> logicalFiles = TaskUtilities.scanBuildFiles(buildList, workspace, getBuildResult(), logger, config.getBooleanVariable("continueOnScanFailure", false));
            TaskUtilities.uploadToSourceCollection(buildGroup, logicalFiles);
		}
			
		logger.debug("** Setting build list to {}", buildList);
		// BUILD_LIST is replaced even when no build group was given and nothing was scanned.
		context.setVariable("BUILD_LIST", buildList);
	
		return 0;
	}

}
