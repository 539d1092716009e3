/*
 * Scans every file under the configured source directories, minus any that match the task's
 * exclude patterns, and uploads the resulting logical files to the build group. Required context
 * values (workspace, application directory, source list, source directories) and the build group
 * are read and checked first. The full file list is then reconciled with SOURCE_LIST, which gives
 * the set that is actually scanned. The target collection depends on preview mode.
 */
package com.ibm.dbb.task.framework;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.internal.TaskUtilities;
import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.nio.file.PathMatcher;
import java.util.List;
import java.util.Set;

/**
 * Scans all source files and uploads the results to DBB
 */
public class FullAnalysis extends AbstractTask {

    /** Built-in config variable: Exclude File List */
    public static final String EXCLUDE_FILE_LIST = "excludeFileList";

    public FullAnalysis(BuildContext context, TaskVariables config) {
        super(context, config);
    }

    @Override
    public Integer execute() throws BuildException {

        // warn if no language is configured
        Boolean languageIsConfigured = context.getBooleanVariable("LANGUAGE_IS_CONFIGURED", false);
        // A missing language configuration only produces a warning; scanning and upload still
        // proceed.
        if (!languageIsConfigured) {
            logger.warn(ZBuilderMessages.getMessage("Task_NO_LANGUAGE_CONFIGURED", this.getClass().getSimpleName()));
        }

        String workspace = context.getStringVariable("WORKSPACE");
        verifyRequiredVariable(workspace, "WORKSPACE");
        logger.trace("workspace: {}", workspace);

        String appDir = context.getStringVariable("APP_DIR");
        verifyRequiredVariable(appDir, "APP_DIR");
        logger.trace("appDir: {}", appDir);

        Set<String> sourceList = context.getSetStringVariable("SOURCE_LIST");
        verifyRequiredVariable(sourceList, "SOURCE_LIST");
        logger.trace("sourceList: {}", sourceList);

        BuildGroup buildGroup = this.getBuildGroup();
        verifyRequiredVariable(buildGroup, "BUILD_GROUP");
        logger.trace("buildGroup: {}", buildGroup);

        List<String> sourceDirs = context.getListStringVariable("SOURCE_DIRS");
        verifyRequiredVariable(sourceDirs, "SOURCE_DIRS");
        logger.trace("sourceDirs: {}", sourceDirs);

        // This setting is optional and is passed through unchanged to build the exclude matchers.
        List<String> excludeFileList = config.getListStringVariable(EXCLUDE_FILE_LIST);
        logger.debug("excludeFileList: {}", excludeFileList);
        List<PathMatcher> excludeMatchers = TaskUtilities.getExcludeMatchers(excludeFileList);

        // create full build list
        List<String> buildFiles = TaskUtilities.createFullBuildList(sourceDirs, workspace, excludeMatchers);
        logger.trace("unprocessed buildFiles: {}", buildFiles);

        // pre-processing of build list
        Set<String> taskBuildFiles = TaskUtilities.processBuildFiles(buildFiles, sourceList, workspace);
        logger.debug("added {} files to source list: {}", taskBuildFiles.size(), taskBuildFiles);
        // The whole source list is dumped only at debug level, and only when its size differs from
        // the files added here.
        if (logger.isDebugEnabled() && taskBuildFiles.size() != sourceList.size()) {
            logger.debug("source list: {}", sourceList);
        }
		
        // dependency scanning
        List<LogicalFile> logicalFiles = TaskUtilities.scanBuildFiles(taskBuildFiles, workspace, getBuildResult(),
                logger, config.getBooleanVariable("continueOnScanFailure", false));

        // Preview builds upload into "preview" so that "sources" is left unchanged; the Finish
        // task deletes that collection at the end of a preview build. The scan above continues
        // past failures only when continueOnScanFailure is set.
        String collectionName;

        Boolean previewMode = context.getBooleanVariable("IS_PREVIEW_MODE", Boolean.valueOf(false));
        if (previewMode) {
            collectionName = "preview";
        } else {
            collectionName = "sources";
        }

        TaskUtilities.uploadToCollection(buildGroup, collectionName, logicalFiles);

        // The task returns 0 whenever it finishes, regardless of how many files were scanned.
        return 0;
    }
}
