/*
 * Builds the build list by recursively walking source directories under the workspace, then scans
 * those files and uploads the results to the build group's source collection. execute reads
 * WORKSPACE, APP_DIR_NAME, the build group and the current BUILD_LIST from the shared context, and
 * sourceDirs and excludeFileList from the task configuration. Walked paths are made
 * workspace-relative and filtered through TaskUtilities, and the resulting list replaces
 * BUILD_LIST in the context for later tasks.
 */
package com.ibm.dbb.task;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.task.configuration.BuildContext;
import com.ibm.dbb.task.configuration.TaskVariables;
import com.ibm.dbb.task.internal.TaskUtilities;
import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Recurisively searches through a given directory and adds files to the build
 * list
 */
public class FullAnalysis extends AbstractTask {
    public static final String SOURCE_DIRS = "sourceDirs";
    public static final String EXCLUDE_FILE_LIST = "excludeFileList";

    /**
     * Constructor
     * 
     * @param context
     * @param config
     */
    public FullAnalysis(BuildContext context, TaskVariables config) {
        super(context, config);
    }

    /**
     * @return Integer indicating task success, where 0 is success and non-zero is
     *         failure. Task mutates BuildList.
     */
    @Override
    public Integer execute() throws BuildException {

        Boolean languageIsConfigured = context.getBooleanVariable("LANGUAGE_IS_CONFIGURED", false);
        if (! languageIsConfigured) {
            logger.warn(ZBuilderMessages.getMessage("Task_NO_LANGUAGE_CONFIGURED", getClass().getSimpleName()));
        }

        // Verify workspace exists
        String workspace = (String) context.getStringVariable("WORKSPACE");
        verifyRequiredVariable(workspace, "WORKSPACE");
        logger.debug("workspace: {}", workspace);

        // Verify application exists
        String appDirName = (String) context.getStringVariable("APP_DIR_NAME");
        verifyRequiredVariable(appDirName, "APP_DIR_NAME");
        logger.debug("application: {}", appDirName);

        // Verify buildGroup exists
        BuildGroup buildGroup = getBuildGroup();
        // A build group is required here because the scanned logical files are uploaded to it at
        // the end of execute.
        verifyRequiredVariable(buildGroup, "BUILD_GROUP");
        logger.debug("buildGroup: {}", buildGroup);

        // Build the source search list list
        List<String> sourceDirs = config.getListStringVariable(SOURCE_DIRS, new ArrayList<String>());

        // If given source wasn't specified, use app_dir/
        if (sourceDirs.isEmpty()) {
            // With no configured source directories, the application directory is searched, and it
            // must already exist: workspace /u/ws and APP_DIR_NAME app give /u/ws/app.
            Path appDir = Paths.get(workspace, appDirName);
            if (!Files.exists(appDir)) {
                throw new BuildException(ZBuilderMessages.getMessage("Task_FULL_ANALYSIS_APPLICATION_DIR_NOT_FOUND", appDir));
            }
            // Only the name is stored, since each entry is later joined to the workspace by
            // Paths.get.
            sourceDirs.add(appDirName);
        }
        logger.debug("Given sourceDirs: {}", sourceDirs);

        // Initialize processed buildFiles
        List<String> buildFiles = new ArrayList<String>();

        // Search through given source directories
        for (String sourceDir : sourceDirs) {

            sourceDir = TaskUtilities.relativizePath(sourceDir, workspace, appDirName);
            logger.debug("Searching sourceDir: {}", sourceDir);

            // Walk through files in the source dir and save regular files
            try (Stream<Path> walk = Files.walk(Paths.get(workspace, sourceDir))) {
                // Directories produced by the walk are dropped, and each file path is passed back
                // through the workspace relativizer before it is collected.
                buildFiles.addAll(
                    walk.filter(file -> Files.isRegularFile(file))
                        .map(path -> TaskUtilities.relativizePathWithoutWorkspaceCheck(path.toString(), workspace))
                        .collect(Collectors.toList())
                );
            } catch (IOException error) {
                // Any IOException from the walk, including a missing directory, becomes a
                // not-found BuildException naming the relativized directory.
                throw new BuildException(ZBuilderMessages.getMessage("Task_FULL_ANALYSIS_SOURCE_DIR_NOT_FOUND", sourceDir));
            }
        }

        logger.debug("Unprocessed buildFiles: {}", buildFiles);
        // Walked files are combined with the current BUILD_LIST and the excludeFileList setting by
        // TaskUtilities to give the final list.
        List<String> buildList = TaskUtilities.processBuildFilesWithoutListFiles(buildFiles, context.getListStringVariable("BUILD_LIST"), workspace, appDirName, config.getListStringVariable(EXCLUDE_FILE_LIST));
        
        // continueOnScanFailure defaults to false and is passed to the scan together with the
        // build result.
        List<LogicalFile> logicalFiles = TaskUtilities.scanBuildFiles(buildList, workspace, getBuildResult(), logger, config.getBooleanVariable("continueOnScanFailure", false));
        TaskUtilities.uploadToSourceCollection(buildGroup, logicalFiles);

        logger.debug("** Setting build list to {}", buildList);
        context.setVariable("BUILD_LIST", buildList);

        return 0;

    }
}
