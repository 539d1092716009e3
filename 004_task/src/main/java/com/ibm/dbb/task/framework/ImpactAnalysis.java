/*
 * Decides which source files a build must handle and records what changed. With no earlier build
 * result and no baseline override, it lists every file under the source directories except
 * excluded ones, scans them and uploads the scan results. Otherwise, for each source directory
 * that is a git repository, it diffs a baseline ref against the current commit, removes logical
 * files for deleted and renamed paths, then scans and uploads the changed files. It runs two
 * rounds of impact queries to find files that depend on those changes, and merges the changed,
 * deleted and renamed sets into context variables for later tasks.
 */
package com.ibm.dbb.task.framework;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.DependencyException;
import com.ibm.dbb.dependency.ImpactFile;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.dependency.SearchPathImpactFinder;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.metadata.Collection;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskConstants;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.internal.TaskUtilities;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.utils.GitUtilities;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;

/**
 * Runs as a build task: execute returns 0 whenever it finishes, and any failure surfaces as an
 * exception.
 */
public class ImpactAnalysis extends AbstractTask {

    /**
     * Config key for glob patterns that remove files from the full build list, from every git
     * change set and from the impacted files handed to the source list.
     */
    public static final String EXCLUDE_FILE_LIST = "excludeFileList";
    /**
     * Config key for patterns of files that are never used as input to an impact query; those
     * files are still scanned and uploaded.
     */
    public static final String SKIP_IMPACT_ANALYSIS_LIST = "skipImpactAnalysisList";
    /**
     * Config key for a list of maps, each holding a languageExt string and dependencyPatterns as a
     * string or list of strings; parseQueryPatterns turns it into a map.
     */
    public static final String IMPACT_QUERY_PATTERNS = "impactQueryPatterns";
    public static final String LANGUAGE_EXT = "languageExt";
    public static final String DEPENDENCY_PATTERNS = "dependencyPatterns";
    
    /**
     * Used when impactQueryPatterns is unset: one entry, key "*" with pattern "**.*". Map.of makes
     * it immutable, so code that receives it must not modify it.
     */
    private static final Map<String, List<String>> defaultImpactQueryPatterns = Map.of("*", Arrays.asList("**.*"));

    public ImpactAnalysis(BuildContext context, TaskVariables config) {
        super(context, config);
    }

    @Override
    public Integer execute() throws Exception {
        // A missing LANGUAGE_IS_CONFIGURED flag only logs a warning; the task still runs.
        Boolean languageIsConfigured = context.getBooleanVariable("LANGUAGE_IS_CONFIGURED", false);
        if (!languageIsConfigured) {
            logger.warn(ZBuilderMessages.getMessage("Task_NO_LANGUAGE_CONFIGURED", getClass().getSimpleName()));
        }

        // check required build config settings
        CommandLine commandLine = getCommandLine();
        verifyRequiredVariable(commandLine, "COMMAND_LINE");

        // All file paths collected below are made relative to this workspace, so lists from
        // different source directories can be compared and merged.
        String workspace = context.getStringVariable("WORKSPACE");
        verifyRequiredVariable(workspace, "WORKSPACE");
        logger.trace("workspace: {}", workspace);

        String appDir = context.getStringVariable("APP_DIR");
        verifyRequiredVariable(appDir, "APP_DIR");
        logger.trace("appDir: {}", appDir);
        
        String appDirName = context.getStringVariable("APP_DIR_NAME");
        verifyRequiredVariable(appDirName, "APP_DIR_NAME");
        logger.trace("appDirName: {}", appDirName);

        // The shared build list. It is handed to processBuildFiles in both branches, and this task
        // never adds to it directly.
        Set<String> sourceList = context.getSetStringVariable("SOURCE_LIST");
        verifyRequiredVariable(sourceList, "SOURCE_LIST");
        logger.trace("sourceList: {}", sourceList);

        BuildGroup buildGroup = getBuildGroup();
        verifyRequiredVariable(buildGroup, "BUILD_GROUP");
        logger.trace("buildGroup: {}", buildGroup);

        // parseQueryPatterns falls back to the default map when the key is absent, so the result
        // is never null. It can be empty if the configured list is empty, and then no file has any
        // impacts.
        Map<String, List<String>> impactQueryPatterns = parseQueryPatterns(
                config.getListVariable(IMPACT_QUERY_PATTERNS));
        verifyRequiredVariable(impactQueryPatterns, IMPACT_QUERY_PATTERNS);
        logger.debug("parsed queryPatterns: {}", impactQueryPatterns);

        List<String> excludeFileList = config.getListStringVariable(EXCLUDE_FILE_LIST);
        logger.debug("excludeFileList: {}", excludeFileList);
        List<PathMatcher> excludeMatchers = TaskUtilities.getExcludeMatchers(excludeFileList);

        // Unlike the exclude list, this one defaults to an empty list when unset.
        List<String> skipImpactAnalysisList = config.getListStringVariable(SKIP_IMPACT_ANALYSIS_LIST, new ArrayList<String>());
        logger.debug("skipImpactAnalysisList: {}", skipImpactAnalysisList);
        List<PathMatcher> skipImpactAnalysisMatchers = TaskUtilities.getExcludeMatchers(skipImpactAnalysisList);

        List<String> sourceDirs = context.getListStringVariable("SOURCE_DIRS");
        verifyRequiredVariable(sourceDirs, "SOURCE_DIRS");
        logger.trace("sourceDirs: {}", sourceDirs);

        // A null result means there is no earlier build to compare against.
        BuildResult lastBuildResult = buildGroup.getLastBuildResult(2, 0);

        boolean hasOverride = commandLine.hasOption(TaskConstants.OPTION.IMPACT_ANALYSIS.BASELINE_REF);
        // The full build is chosen only when both are missing, for example on a first build with
        // no baseline override. If an override is given, the incremental branch runs even without
        // an earlier result.
        if (lastBuildResult == null && !hasOverride) {
            logger.debug("No previous build result available and no baseline ref override provided. Creating full build list.");
            System.out.println(">! No prior build result located.  Creating a full build list.");
            List<String> buildFiles = TaskUtilities.createFullBuildList(sourceDirs, workspace, excludeMatchers);

            Set<String> taskBuildSet = TaskUtilities.processBuildFiles(buildFiles, sourceList, workspace);
            logger.debug("Files added to source list: {}", taskBuildSet);

            List<LogicalFile> logicalFiles = TaskUtilities.scanBuildFiles(taskBuildSet, workspace, getBuildResult(), logger, config.getBooleanVariable("continueOnScanFailure", false));

            // In preview mode scan results go to the "preview" collection, so the "sources"
            // collection is not touched.
            String collectionName = context.getBooleanVariable("IS_PREVIEW_MODE", false) ? 
                    "preview" : "sources";
            TaskUtilities.uploadToCollection(buildGroup, collectionName, logicalFiles);
        } else {
            // These sets gather results across all source directories. Paths are relative to the
            // workspace, so a file reported twice is kept once.
            Set<String> changedFiles = new HashSet<>();
            Set<String> deletedFiles = new HashSet<>();
            Set<String> renamedFiles = new HashSet<>();
            for (String sourceDir : sourceDirs) {
                logger.debug("Processing sourceDir '{}'", sourceDir);
                String repoPath = TaskUtilities.getAbsolutePath(sourceDir, workspace);
                
                // A null hash means the directory is not a git repository. It is skipped, so none
                // of its files count as changed.
                String currentHash = GitUtilities.getCurrentGitHash(repoPath);
                logger.debug("Current hash: {}", currentHash);
                if (currentHash == null) {
                    logger.warn("Unable to calculate changed files for '{}'. Directory is not a git repository.", sourceDir);
                    continue;
                }
                
                String baseline = null;
                if (hasOverride) {
                    logger.trace("Detected baseline ref user override.");

                    String baselineRefVal = commandLine.getOptionValue(TaskConstants.OPTION.IMPACT_ANALYSIS.BASELINE_REF);

                    // The override is a comma-separated list. A bare ref applies only to the
                    // directory equal to APP_DIR_NAME, and "dir:ref" applies to that directory;
                    // the first match wins. Example: "abc123,lib:v2" with sourceDir "lib" skips
                    // the first entry because "lib" is not the app directory, and the second gives
                    // "v2". An entry with two or more colons splits into three or more parts and
                    // is ignored.
                    for (String baselineMap : baselineRefVal.split(",")) {
                        String[] components = baselineMap.split(":");
                        if (components.length == 1 && sourceDir.equals(appDirName)) {
                            baseline = components[0];
                            break;
                        } else if (components.length == 2) {
                            String dir = components[0];
                            String ref = components[1];
                            if (dir.equals(sourceDir)) {
                                baseline = ref;
                                break;
                            }
                        }
                    }

                    logger.debug("Baseline ref from override: {}", baseline);
                }

                // If the override gives no ref for this directory, the last build's property
                // ":githash:<dir>" is used, e.g. ":githash:app" for sourceDir "app".
                if (baseline == null && lastBuildResult != null) {
                    String key = ":githash:" + sourceDir;
                    baseline = lastBuildResult.getProperty(key);

                    logger.debug("Baseline ref from build result {}: {}", lastBuildResult.getLabel(), baseline);
                }

                // This happens, for example, when an override is given, there is no earlier build,
                // and the override names other directories only. The directory then adds no
                // changes.
                if (baseline == null) {
                    logger.warn("Unable to calculate changed files for '{}'. Failed to retrieve baseline ref from build result or override.", sourceDir);
                    continue;
                }
                
                // Files are compared between the baseline ref and the current hash of this
                // repository.
                GitUtilities.ChangeSet change = GitUtilities.getChangedFiles(repoPath, baseline, currentHash);
                logger.trace("raw change set: {}", change);
                
                // Git reports paths relative to the repository, so each is joined to repoPath and
                // made relative to the workspace before the exclude patterns are checked. Excluded
                // files are dropped from all three sets.
                for (String s : change.getDeletedFiles()) {
                    s = TaskUtilities.relativizePath(Paths.get(repoPath, s), Paths.get(workspace));
                    
                    if (!TaskUtilities.fileIsExcluded(s, excludeMatchers)) {
                        deletedFiles.add(s);
                    }
                }
                // Renamed paths only lead to logical-file deletion below; they are scanned only if
                // they also appear among the changed files.
                for (String s : change.getRenamedFiles()) {
                    s = TaskUtilities.relativizePath(Paths.get(repoPath, s), Paths.get(workspace));
                    
                    if (!TaskUtilities.fileIsExcluded(s, excludeMatchers)) {
                        renamedFiles.add(s);
                    }
                }
                for (String s : change.getChangedFiles()) {
                    s = TaskUtilities.relativizePath(Paths.get(repoPath, s), Paths.get(workspace));
                    
                    if (!TaskUtilities.fileIsExcluded(s, excludeMatchers)) {
                        changedFiles.add(s);
                    }
                }
            }

            // The count is always printed, but the file list only when info logging is on; renamed
            // and deleted lines appear only at info level.
            System.out.format("> Changed Files  : %d ", changedFiles.size());
            System.out.println(logger.isInfoEnabled() ? changedFiles : "");
            if (logger.isInfoEnabled()) {
                System.out.format("> Renamed Files  : %d ", renamedFiles.size());
                System.out.println(renamedFiles);
                System.out.format("> Deleted Files  : %d ", deletedFiles.size());
                System.out.println(deletedFiles);
            }
            logger.debug("Changed: {}, Renamed: {}, Deleted: {}", changedFiles, renamedFiles, deletedFiles);

            // delete logicals for deleted or renamed files
            List<Collection> collections = new ArrayList<>();
            // Deletions in preview mode touch only the "preview" collection; otherwise logical
            // files are removed from both "sources" and "outputs".
            boolean isPreviewMode = context.getBooleanVariable("IS_PREVIEW_MODE", false);
            if (isPreviewMode) {
                collections.add(buildGroup.getCollection("preview"));
            } else {
                collections.add(buildGroup.getCollection("sources"));
                collections.add(buildGroup.getCollection("outputs"));
            }

            // Deletion comes before the upload below, so a path that is both removed and changed
            // ends up with its fresh logical file instead of losing it.
            for (String s : deletedFiles) {
                logger.trace("Deleting logical for deleted file {}", s);
                for (Collection c : collections) {
                    c.deleteLogicalFile(s);
                }
            }
            for (String s : renamedFiles) {
                logger.trace("Deleting logical for renamed file {}", s);
                for (Collection c : collections) {
                    c.deleteLogicalFile(s);
                }
            }

            // process changed files and add to source list. Then upload to build group
            Set<String> taskBuildSet = TaskUtilities.processBuildFiles(changedFiles, sourceList, workspace);
            logger.debug("Changed files added to source list: {}", taskBuildSet);

            // Only the files processBuildFiles returned are scanned. A scan failure is tolerated
            // only when continueOnScanFailure is true; it defaults to false.
            List<LogicalFile> logicalFiles = TaskUtilities.scanBuildFiles(taskBuildSet, workspace, getBuildResult(), logger, config.getBooleanVariable("continueOnScanFailure", false));
            TaskUtilities.uploadToCollection(buildGroup, isPreviewMode ? "preview" : "sources", logicalFiles);

            // Calculate impact files
            Set<String> impactSet = calculateImpacts(changedFiles, skipImpactAnalysisMatchers, impactQueryPatterns, workspace, buildGroup.getName());
            logger.debug("First impact query: {}", impactSet);
            
            // The second round queries with the first round's results. Example: if A changed, B
            // depends on A and C depends on B, round one finds B and round two finds C; anything
            // further away is not found.
            Set<String> secondImpactSet = calculateImpacts(impactSet, skipImpactAnalysisMatchers, impactQueryPatterns, workspace, buildGroup.getName());
            logger.debug("Second impact query: {}", secondImpactSet);
            // impactSet is a LinkedHashSet, so the merge drops duplicates and keeps the order in
            // which files were first found.
            impactSet.addAll(secondImpactSet);
            
            System.out.format("> Impacted Files : %d ", impactSet.size());
            System.out.println(logger.isInfoEnabled() ? impactSet : "");

            // process impact files and add to the source list
            Set<String> impactBuildSet = TaskUtilities.processBuildFiles(impactSet, sourceList, workspace, excludeMatchers);
            // Impacted files are filtered here by the four-argument overload with the exclude
            // matchers; changed files were filtered when the change sets were built.
            logger.debug("Impacted files added to source list: {}", impactBuildSet);

            // Only the incremental branch records these sets; the full-build branch leaves the
            // three context variables unchanged.
            updateContextVars(context, changedFiles, deletedFiles, renamedFiles);
        }

        logger.debug("End of impact analysis task. Source list: {}", sourceList);
        return 0;
    }

    /**
     * Reads each existing set, or a new empty one, adds this run's files and writes the set back.
     * The variables therefore hold the union with earlier values, whether or not the getter
     * returns the stored instance.
     */
    private void updateContextVars(BuildContext context, Set<String> changed, Set<String> deleted, Set<String> renamed)
            throws BuildException {
        Set<String> changedFilesSet = context.getSetStringVariable("CHANGED_FILES", new HashSet<String>());
        Set<String> deletedFilesSet = context.getSetStringVariable("DELETED_FILES", new HashSet<String>());
        Set<String> renamedFilesSet = context.getSetStringVariable("RENAMED_FILES", new HashSet<String>());
        changedFilesSet.addAll(changed);
        deletedFilesSet.addAll(deleted);
        renamedFilesSet.addAll(renamed);
        context.setVariable("CHANGED_FILES", changedFilesSet);
        context.setVariable("DELETED_FILES", deletedFilesSet);
        context.setVariable("RENAMED_FILES", renamedFilesSet);
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<String>> parseQueryPatterns(List<Object> rawPatterns) {
        if (rawPatterns == null) {
            logger.warn("Task configuration variable '{}' is undefined. Using default impact query pattern: {}", IMPACT_QUERY_PATTERNS, defaultImpactQueryPatterns);
            return defaultImpactQueryPatterns;
        }

        logger.trace("Parsing impact query patterns: {}", rawPatterns);
        Map<String, List<String>> iqp = new LinkedHashMap<>();

        for (Object o : rawPatterns) {
            logger.trace("Parsing element {}", o);
            try {
                // Cast map element objects and retrieve values
                Map<?, ?> patternMap = (Map<?, ?>) o;
                // A non-Map element or a non-String languageExt throws ClassCastException here,
                // which is caught below.
                String languageExt = (String) patternMap.get(LANGUAGE_EXT);
                Object depPatternObj = patternMap.get(DEPENDENCY_PATTERNS);

                // key validation
                if (languageExt == null) {
                    throw new IllegalArgumentException("No value for key '" + LANGUAGE_EXT + "'.");
                }
                if (depPatternObj == null) {
                    throw new IllegalArgumentException("No value for key '" + DEPENDENCY_PATTERNS + "'.");
                }

                // Casting for depPatternObj. Valid types: String or List<String>
                List<String> dependencyPatterns = new ArrayList<>();

                // The list branch is tested first. A list element that is not a String fails at
                // its cast, and a map value such as a number reaches the explicit throw.
                if (List.class.isAssignableFrom(depPatternObj.getClass())) {
                    // Object is a List
                    for (Object pattern : (List<?>) depPatternObj) {
                        dependencyPatterns.add((String) pattern); // will throw CCE if not string
                    }
                } else if (depPatternObj instanceof String) {
                    // Object is a String
                    dependencyPatterns.add((String) depPatternObj);
                } else {
                    throw new ClassCastException("Value for key '" + DEPENDENCY_PATTERNS + "' must either be a single string element"
                            + " or a list of string elements.");
                }

                logger.trace("Parsed impact query pattern mapping: '{}' : '{}'", languageExt, dependencyPatterns);
                iqp.put(languageExt, dependencyPatterns);
            } catch (ClassCastException | IllegalArgumentException e) {
                // Casting errors and missing keys both become one IllegalArgumentException whose
                // message includes the element and the cause's message, so a single bad entry
                // stops the task.
                throw new IllegalArgumentException(ZBuilderMessages.getMessage("ImpactAnalysis_QUERY_PATTERNS_FORMAT_INVALID", o, e.getMessage()));
            }
        }

        return iqp;
    }

    /*
     * fileList - list of files that need impact files calculated
     * skipImpactAnalysisMatchers - matchers for files to skip
     * impactQueryPatterns - map of impact query patterns. format: language extension -> dependency patterns
     * workspace - workspace path
     */
    private Set<String> calculateImpacts(java.util.Collection<String> fileList, 
            List<PathMatcher> skipImpactAnalysisMatchers, Map<String, List<String>> impactQueryPatterns,
            String workspace, String buildGroupName) throws BuildException, DependencyException, IOException {

        // Preview mode swaps "sources" for "preview", but "outputs" is always searched.
        List<String> collections = Arrays.asList(context.getBooleanVariable("IS_PREVIEW_MODE", false) ? 
                "preview" : "sources",
                "outputs"
        );

        // stores lang extensions -> list of matchers
        Map<String, List<PathMatcher>> patchMatcherMap = new LinkedHashMap<>();
        // Matchers are rebuilt on every call, so the two impact rounds each build their own.
        for (Map.Entry<String, List<String>> patternMap : impactQueryPatterns.entrySet()) {
            String languageExt = patternMap.getKey();
            List<String> dependencyPatterns = patternMap.getValue();
            List<PathMatcher> dependencyMatchers = TaskUtilities.getPathMatchers(dependencyPatterns);
            patchMatcherMap.put(languageExt, dependencyMatchers);
        }

        Set<String> impactedFiles = new LinkedHashSet<String>();

        // Each input file is queried on its own, and its impacts are gathered before being merged
        // into the result.
        for (String changedFile : fileList) {
            if (TaskUtilities.fileIsExcluded(changedFile, skipImpactAnalysisMatchers)) {
                logger.debug("Analysis skipped for excluded file {}", changedFile);
                continue;
            }
            
            logger.trace("Begin impact analysis for file {}", changedFile);
            Path filePath = Paths.get(changedFile);

            // find all language extensions that match this file
            List<String> matchingLangExts = new ArrayList<>();

            // A file is tested against each entry's dependency patterns, the same patterns later
            // used as its search path, so one file can match several language extensions.
            for (Map.Entry<String, List<PathMatcher>> patternMap : patchMatcherMap.entrySet()) {
                String languageExt = patternMap.getKey();
                List<PathMatcher> dependencyPatternMatchers = patternMap.getValue();
                if (TaskUtilities.matches(filePath, dependencyPatternMatchers)) {
                    matchingLangExts.add(languageExt);
                }
            }
            logger.trace("matching language exts: {}", matchingLangExts);

            Set<String> changedFileImpacts = new LinkedHashSet<>();

            for (String languageExt : matchingLangExts) {
                logger.trace("begin impact calculation for language ext '{}'", languageExt);
                StringBuilder searchPath = new StringBuilder();

                List<String> dependencyPatterns = impactQueryPatterns.get(languageExt);

                for (String dependencyPattern : dependencyPatterns) {
                    dependencyPattern = dependencyPattern.trim();
                    if (!dependencyPattern.startsWith("search:")) // auto format search path if it isn't already a search path
                    {
                        dependencyPattern = "search:" + workspace + "/?path=" + dependencyPattern;
                    }
                    searchPath.append(dependencyPattern);
                }

                logger.trace("Search path: {}", searchPath);
                // A new finder is built for each language extension. It searches the named build
                // group's collections listed above.
                SearchPathImpactFinder spif = new SearchPathImpactFinder(searchPath.toString(), buildGroupName, collections);
                logger.trace("Invoking findImpactedFiles for changedFile {}, workspace {}", changedFile, workspace);

                Set<ImpactFile> impacted = spif.findImpactedFiles(changedFile, workspace);
                logger.trace("Impacted files returned: {}", impacted);

                // filter impacted files by language extension
                // In order for an impacted file to be considered as an impact file for the
                // current changed file, its extension must match the PathMatcher for the
                // language extension.
                List<String> filteredImpacts = new ArrayList<>();
                // The matcher is tested against the extension string alone, not the full path.
                // Example: with languageExt "cbl", an impact whose extension is "cbl" is kept and
                // one ending in "pli" is dropped.
                PathMatcher extMatcher = TaskUtilities.getPathMatcher(languageExt);

                for (ImpactFile impactFile : impacted) {
                    String file = impactFile.getFile();
                    String fileExt = TaskUtilities.getExtension(file);
                    if (extMatcher.matches(Paths.get(fileExt))) {
                        filteredImpacts.add(file);
                    } else {
                        logger.trace("Ignoring file {}, does not match language ext pattern {}", file, languageExt);
                    }
                }

                logger.trace("Filtered impacted files: {}", filteredImpacts);

                changedFileImpacts.addAll(filteredImpacts);
            }

            // Impacts from all matching language extensions are merged here; the LinkedHashSet
            // removes duplicates across input files.
            impactedFiles.addAll(changedFileImpacts);
            logger.debug("Files impacted by {}: {}", changedFile, changedFileImpacts);
        }
        // The result can include input files if the finder returns them, and it is empty when no
        // input file matches any pattern.
        return impactedFiles;
    }
}
