/*
 * Adds the files named on the command line to the shared source list, then scans them and stores
 * the results. execute reads the workspace, app directory and source list from the context and
 * treats every argument after the first two as a build item. Each item is relativized and checked
 * against the exclude patterns. A build-list file, chosen by its extension, is read line by line
 * and expanded; any other item is added directly. In user-build mode a dependency file can be put
 * into LogicalFileCache, and when a build group exists the collected files are scanned and
 * uploaded.
 */
package com.ibm.dbb.task.framework;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.dependency.internal.LogicalFileCache;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskConstants;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.configuration.ConfigurationParser;
import com.ibm.dbb.task.internal.TaskUtilities;
import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;

public class FileAnalysis extends AbstractTask {

	// General properties
	public static final String BUILD_LIST_FILE_EXTENSION = "buildListFileExtension";
	/**
	 * Config key for patterns that TaskUtilities turns into PathMatchers; matching items are
	 * skipped entirely.
	 */
	public static final String EXCLUDE_FILE_LIST = "excludeFileList";

	public FileAnalysis(BuildContext context, TaskVariables config) {
		super(context, config);
	}

	/**
	 * Executes the logical behavior of a task, including scanning the build files and uploading them to the build group.
	 */
	@Override
	public Integer execute() throws BuildException, FileNotFoundException, IOException {
		// Check LANGUAGE_IS_CONFIGURED switch
		Boolean languageIsConfigured = context.getBooleanVariable("LANGUAGE_IS_CONFIGURED", false);
		// A missing language configuration only logs a warning and the task still runs.
		if (!languageIsConfigured) {
			logger.warn(ZBuilderMessages.getMessage("Task_NO_LANGUAGE_CONFIGURED", this.getClass().getSimpleName()));
		}

		// Validate command line
		CommandLine commandLine = getCommandLine();
		verifyRequiredVariable(commandLine, "COMMAND_LINE");

		// Validate workspace
		String workspace = context.getStringVariable("WORKSPACE");
		verifyRequiredVariable(workspace, "WORKSPACE");
		logger.trace("workspace: {}", workspace);

		// Validate appDir
		String appDir = context.getStringVariable("APP_DIR");
		verifyRequiredVariable(appDir, "APP_DIR");
		logger.trace("appDir: {}", appDir);

		// Set sourceList
		Set<String> sourceList = context.getSetStringVariable("SOURCE_LIST");
		verifyRequiredVariable(sourceList, "SOURCE_LIST");
		logger.trace("sourceList: {}", sourceList);

		List<String> argList = commandLine.getArgList();
		logger.trace("commandLine arg list: {}", commandLine);

		// At least two args are required
		if (argList == null || argList.size() < 2) {
			// Fewer than two arguments is an error, and the message reports how many were given.
			throw new BuildException(ZBuilderMessages.getMessage("FileAnalysis_NOT_ENOUGH_ARGS", argList.size()));
		}

		// No build files were given after the first two args
		if (argList.size() == 2) {
			if (logger.isInfoEnabled()) {
				System.out.format("> %s%n", ZBuilderMessages.getMessage("FileAnalysis_NO_BUILD_FILES"));
			}
			// Returning 1 marks that no build files were given; nothing is scanned or uploaded.
			return 1;
		}

		// Build files follow the first two args
		List<String> cliBuildFiles = argList.subList(2, argList.size());
		// This is a view of argList that starts after the two leading arguments.
		logger.trace("Unprocessed build file(s): {}", cliBuildFiles);

		// Get buildListFileExtension
		String buildListFileExtension = config.getStringVariable(BUILD_LIST_FILE_EXTENSION, "txt");
		logger.debug("buildListFileExtension: {}", buildListFileExtension);

		// Get excludeFileList
		List<PathMatcher> excludeMatchers = TaskUtilities.getExcludeMatchers(config.getListStringVariable(EXCLUDE_FILE_LIST));

		// Get the build list files from the CLI list
		Set<String> taskBuildFiles = new HashSet<String>();
		for (String buildItem : cliBuildFiles) {
			// The exclude patterns and source list entries are matched against this relativized
			// form.
			buildItem = TaskUtilities.relativizeCLIPath(buildItem, appDir, workspace);

			// If the build file is specified in the list of files that should be excluded, don't process in this analysis
			if (TaskUtilities.fileIsExcluded(buildItem, excludeMatchers)) {
				continue;
			}

			// With the default "txt", an argument such as "app/list.txt" is read as a build list,
			// while "app/prog.cbl" goes to the else branch.
			if (TaskUtilities.getExtension(buildItem).equals(buildListFileExtension)) {
				// The relative path is resolved against the workspace so the list file can be
				// opened.
				File file = new File(TaskUtilities.getAbsolutePath(buildItem, workspace));
				List<String> buildFilePaths = new ArrayList<String>();

				try {
					// The list file is decoded with the encoding Utils reports for it, not the
					// platform default.
					String encoding = Utils.retrieveHFSEncoding(file);
					try (InputStream is = new FileInputStream(file); Reader isr = new InputStreamReader(is, Charset.forName(encoding)); BufferedReader reader = new BufferedReader(isr)) {
						for (String line = reader.readLine(); line != null; line = reader.readLine()) {
							// Lines are trimmed only; filtering and relativizing are left to
							// processBuildFiles.
							buildFilePaths.add(line.trim());
						}
					}
				} catch (IOException error) {
					// The read error is converted without chaining, so only its message survives.
					throw new BuildException(ZBuilderMessages.getMessage("Task_BUILD_LIST_FILE_IO_ERROR", error.getMessage()));
				}

				// Add files contained in the build list file to taskBuildFiles and the sourceList
				taskBuildFiles.addAll(TaskUtilities.processBuildFiles(buildFilePaths, sourceList, workspace, excludeMatchers));
			} else {
				// Set.add returns false for a path already present, so a file added earlier is not
				// scanned again by this task.
				if (sourceList.add(buildItem)) {
					taskBuildFiles.add(buildItem);
				}
			}
		}

		logger.debug("Added {} file(s) to source list: {}", taskBuildFiles.size(), taskBuildFiles);
		// The sizes differ when the source list already held entries before this task, so the full
		// list is logged as well.
		if (logger.isDebugEnabled() && (taskBuildFiles.size() != sourceList.size())) {
			logger.debug("source list: {}", sourceList);
		}

		// Add user build file dependencies to LogicalFileCache
		if (config.getBooleanVariable("userbuild", false) && getCommandLine().hasOption(TaskConstants.OPTION.USER_BUILD.DEPENDENCY_FILE)) {
			String dependencyFile = getCommandLine().getOptionValue(TaskConstants.OPTION.USER_BUILD.DEPENDENCY_FILE);
			Map<String, Object> dependencyMap = ConfigurationParser.getDependencyFile(TaskUtilities.getAbsolutePath(dependencyFile, workspace));

			logger.trace("userBuildDependencyMap: {}", dependencyMap);
			LogicalFile lfile = TaskUtilities.parseDependencyFile(dependencyMap, workspace);
			// The parsed logical file is cached under the workspace key.
			LogicalFileCache.add(workspace, lfile);
		}

		BuildGroup buildGroup = getBuildGroup();
		// Without a build group, the source list is still updated but nothing is scanned or
		// uploaded.
		if (buildGroup != null) {
			// continueOnScanFailure defaults to false.
			List<LogicalFile> logicalFiles = TaskUtilities.scanBuildFiles(taskBuildFiles, workspace, getBuildResult(), logger, config.getBooleanVariable("continueOnScanFailure", false));
			// Preview mode sends results to the "preview" collection instead of "sources".
			String collectionName = context.getBooleanVariable("IS_PREVIEW_MODE", false) ? "preview" : "sources";
			// update collection
			TaskUtilities.uploadToCollection(buildGroup, collectionName, logicalFiles);
		}

		// Returning 0 means files were processed normally.
		return 0;
	}

}
