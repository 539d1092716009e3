package com.ibm.dbb.task.internal;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.CopyToPDS;
import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.dependency.PhysicalDependency;
import com.ibm.dbb.dependency.SearchPathDependencyResolver;
import com.ibm.dbb.dependency.internal.IDELogicalFile;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.utils.FilePatternMatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskUtilities {

    private static final Logger logger = LoggerFactory.getLogger(TaskUtilities.class);

    /*
     * Default list of exclude patterns used by file searching
     */
    public static List<String> defaultExcludeList = Arrays.asList(".**", "**/.**",
            "**.properties", "**.yaml", "**.groovy", "**.json", "**.md");

    /**
     * Walks each source dir and returns every regular file as a workspace-relative path that no
     * exclude matcher accepts. Exclude patterns must therefore be written relative to the
     * workspace.
     */
    public static List<String> createFullBuildList(Collection<String> sourceDirs, String workspace, List<PathMatcher> excludeMatchers)
            throws BuildException {
        logger.debug("Creating full build list");
        List<String> fullBuildList = new ArrayList<String>();

        // Collect the regular files of each source dir that are not excluded
        for(String sourceDir: sourceDirs) {
            sourceDir = relativizePath(sourceDir, workspace);
            logger.debug("Finding files in source dir {}", sourceDir);

            // Any IOException during the walk is reported as the source dir not being found.
            try (Stream<Path> walk = Files.walk(Paths.get(getAbsolutePath(sourceDir, workspace)))) {
                fullBuildList.addAll(walk.filter( p -> Files.isRegularFile(p))
                                         .map(path -> relativizePath(path, Paths.get(workspace))) // build file should be relative to the workspace
                                         .filter(path -> { return !fileIsExcluded(path, excludeMatchers);} )
                                         .collect(Collectors.toList()) );
            } catch (IOException error) {
                // Stop and throw exception if the user specified source dir does not exist
                throw new BuildException( ZBuilderMessages.getMessage("Task_FULL_ANALYSIS_SOURCE_DIR_NOT_FOUND", sourceDir));
            }
        }
        logger.debug("Full build list: {}", fullBuildList);
        return fullBuildList;
    }

    public static Set<String> processBuildFiles(Collection<String> buildFiles, Set<String> sourceList, String workspace) {
        return processBuildFiles(buildFiles, sourceList, workspace, null);
    }

    /**
     * Adds each non-excluded, relativized path to sourceList, which is changed in place. Returns
     * only the paths that were not already in sourceList, so duplicates in buildFiles or earlier
     * entries are left out of the result.
     */
    public static Set<String> processBuildFiles(Collection<String> buildFiles, Set<String> sourceList, String workspace, List<PathMatcher> excludeMatchers) {

        Set<String> newFileSet = new HashSet<String>();

        for(String file: buildFiles) {
            // Manage any paths the user inputed
            String processedPath = relativizePath(file, workspace);

            if(fileIsExcluded(processedPath, excludeMatchers)) {
                // path is excluded
                continue;
            }

            if(!sourceList.add(processedPath)) {
                // already in the build list
            }
            else {
                newFileSet.add(processedPath);
            }
        }
        return newFileSet;
    }


    /**
     * A null list falls back to defaultExcludeList; an empty list yields no matchers and so
     * excludes nothing.
     */
    public static List<PathMatcher> getExcludeMatchers(List<String> excludeFileList) {
        // Use default exclude list if there isnt one
        if(excludeFileList == null) {
            excludeFileList = defaultExcludeList;
        }

        return getPathMatchers(excludeFileList);
    }

    public static List<PathMatcher> getPathMatchers(List<String> rawPatterns) {
        List<PathMatcher> matchers = new ArrayList<>();

        for (String pattern : rawPatterns) {
            matchers.add(getPathMatcher(pattern));
        }
        return matchers;
    }

    /**
     * A pattern without a "glob:" or "regex:" prefix is treated as a glob, e.g. "**.cbl" becomes
     * "glob:**.cbl".
     */
    public static PathMatcher getPathMatcher(String pattern) {
        // Default to using a glob syntax if no pattern type is specified
        if(!pattern.startsWith("glob:") && !pattern.startsWith("regex:")) {
            pattern = "glob:" + pattern;
        }

        return FileSystems.getDefault().getPathMatcher(pattern);
    }

    /**
     * Returns the text after the last dot of the file name, or "" when there is none. Examples:
     * "src/a.b.cbl" gives "cbl", "name." gives "", and ".profile" gives "profile".
     */
    public static String getExtension(String path) {
        String fileName = Paths.get(path).getFileName().toString();
        int dotIndex;

        if((dotIndex = fileName.lastIndexOf('.')) == -1 || dotIndex == fileName.length() - 1) {
            // No '.' or '.' at end of file. No extension.
            return "";
        }

        return fileName.substring(dotIndex + 1);
    }

    /**
     * Checks if <code>buildItem</code> path matches any of the provided <code>PathMatchers</code>
     * <code>excludeMatchers</code>.
     *
     * @param buildItem Relative path to file
     * @param excludeMatchers List of PathMatchers
     *
     * @return true if the <code>buildItem</code> matches any of the provided patterns,
     * 	false otherwise.
     */
    public static boolean fileIsExcluded(String buildItem, List<PathMatcher> excludeMatchers) {
        return fileIsExcluded(Paths.get(buildItem), excludeMatchers);
    }

    public static boolean fileIsExcluded(Path buildItemPath, List<PathMatcher> excludeMatchers) {
        return matches(buildItemPath, excludeMatchers);
    }

    /**
     * True on the first matcher that accepts the path. A null list matches nothing.
     */
    public static boolean matches(Path path, List<PathMatcher> matchers) {
        if(matchers != null) {
            for(PathMatcher excludeMatcher: matchers) {
                if(excludeMatcher.matches(path)) {
                    return true;
                }
            }
        }

        return false;
    }


    /* Paths and File Utilities */
    public static String getAbsolutePath(String path, String workspace) {
        // A relative path is joined to the workspace without being normalized; an absolute path is
        // returned as given.
        Path absPath = Paths.get(path);

        // if relative, resolve against workspace
        if(!absPath.isAbsolute()) {
            absPath = Paths.get(workspace, path);
        }

        return absPath.toString();
    }

    /**
     * Create a relative path by removing the <code>workspace</code>
     * directory from the provided <code>path</code>
     *
     * If the <code>path</code> is actually a symlink to
     * a folder in the provided workspace, the new path will become the final
     * realpath.
     *
     * @param path			Absolute or relative path that may dive inside of the workspace
     * @param workspace		The workspace path that needs to be stripped from the inputPath
     *
     * @return A relative path from the workspace
     */
    public static String relativizePath(String path, String workspace) {
        Path workspacePath = Paths.get(workspace);
        Path relPath = Paths.get(path);

        return relativizePath(relPath, workspacePath);
    }

    /**
     * Create a relative path by removing the <code>workspace</code>
     * directory from the provided <code>path</code>
     *
     * If the <code>path</code> is actually a symlink to
     * a folder in the provided workspace, the new path will become the final
     * realpath.
     *
     * @param path			Absolute or relative path that may dive inside of the workspace
     * @param workspace		The workspace path that needs to be stripped from the inputPath
     *
     * @return A relative path from the workspace
     */
    public static String relativizePath(Path path, Path workspace) {
        // Relative paths are returned unchanged. Absolute paths are compared by their real paths,
        // so a symlink into the workspace is reduced to its target's relative path. When
        // toRealPath fails, for example because the file does not exist, the path as given is
        // used. Paths outside the workspace stay absolute.
        if (path.isAbsolute()) {

            // Convert workspace and file paths to realpaths
            Path realWorkspace = workspace;
            try {
                realWorkspace = workspace.toRealPath();
            } catch(IOException error) {}

            Path realPath = path;
            try {
                realPath = path.toRealPath();
            } catch(IOException error) {}

            if (TaskUtilities.isChild(realPath, realWorkspace)) {
                path = realWorkspace.relativize(realPath);
            }
        }

        return path.toString();
    }

    /**
     * Relativize for use in command line interfaces.
     *
     * Similar to relativizePath(), but a relative path is resolved against the app dir first
     * and then against the workspace.
     *
     * Strips workspace from path and verifies it exists.
     *
     * @param rawInputPath path provided in the command line. Assumes everything here is UNIX file structure
     * @param appDir location of the command line
     * @param workspace root path for the workspace
     * @return the verified, non-normalized path to the provided rawInputPath with the realpath of the workspace stripped off.
     *
     * @throws FileNotFoundException when the path that is being converted does not exist.
     */
    public static String relativizeCLIPath(String rawInputPath, String appDir, String workspace) throws FileNotFoundException {
        Path appDirPath = Paths.get(appDir);
        Path workspacePath = Paths.get(workspace);
        Path path = Paths.get(rawInputPath);

        // Create the full path to our file by modifying our workspace and/or the app dir.
        if(!path.isAbsolute()) {

            // Try to a relative path from the CLI app dir
            path = appDirPath.resolve(rawInputPath);

            if(!Files.exists(path)) {

                // Try to find the file from the workspace
                path = workspacePath.resolve(rawInputPath);

            }
        }

        if(!Files.exists(path)) {
            // Ensure the file exists
            throw new FileNotFoundException(ZBuilderMessages.getMessage("Task_ANALYSIS_FILE_DNE", rawInputPath));
        }

        return relativizePath(path, workspacePath);
    }

    /**
     * Starts from the parent, so a path equal to the workspace is not its child. Paths are
     * compared lexically, e.g. "/ws/src/a.cbl" is a child of "/ws", but "/ws2/a.cbl" is not.
     */
    private static boolean isChild(Path child, Path parent) {
        boolean isChild = false;

        child = child.getParent();
        while(child != null) {
            if(child.compareTo(parent) == 0) {
                return true;
            }
            child = child.getParent();
        }

        return isChild;
    }

    /**
     * Runs the sysvar command for SYSNAME. Returns null when the command fails, is interrupted, or
     * prints only whitespace.
     */
    public static String getSystemName() {
        String sysname = null;
        Process sysnameProcess = null;

        try {
            sysnameProcess = new ProcessBuilder("sysvar", "SYSNAME").start();

            // wait for response
            sysnameProcess.waitFor();

            // read results from stream
            sysname = Utils.readFromStream(sysnameProcess.getInputStream());
            if(sysname != null) {
                sysname = sysname.trim();
                if(sysname.isEmpty()) {
                    sysname = null;
                }
            }
        } catch (IOException | InterruptedException e) {
            // ignore
        } finally {
            // Cleanup Process no matter what
            if(sysnameProcess != null) {
                sysnameProcess.destroyForcibly();

                try {
                    sysnameProcess.getInputStream().close();
                } catch (IOException e) {
                    // ignore
                }
                try {
                    sysnameProcess.getErrorStream().close();
                } catch (IOException e) {
                    // ignore
                }
                try {
                    sysnameProcess.getOutputStream().close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return sysname;
    }

    /**
     * Files that fail to scan are left out of the returned list. The failure message is always
     * stored as a "warning" property when a build result is given, and then either logged or
     * thrown, depending on continueOnScanFailure.
     */
    public static List<LogicalFile> scanBuildFiles(Collection<String> buildFiles, String workspace, BuildResult buildResult, Logger logger,
            boolean continueOnScanFailure) throws BuildException {
        List<LogicalFile> logicalFiles = new ArrayList<LogicalFile>();
        for(String buildFile: buildFiles) {
            LogicalFile logicalFile;
            try {
                logicalFile = SearchPathDependencyResolver.getLogicalFile(buildFile, workspace);
                logicalFiles.add(logicalFile);
                logger.debug("*** Logical file for {} =\n{}", buildFile, logicalFile);
            } catch (BuildException error) {
                String msg = ZBuilderMessages.getMessage("Task_BUILD_FILE_SCAN_FAILED", buildFile, error.getMessage());

                if(buildResult != null) {
                    buildResult.addProperty("warning", msg);
                }

                if(continueOnScanFailure) {
                    logger.warn(msg);
                } else {
                    throw new BuildException(msg);
                }
            }
        }
        return logicalFiles;
    }

    /**
     * Adds the provided logical files to the collection
     * <code>collectionName</code> of the provided <code>BuildGroup</code>.
     *
     * Will throw an error if the collection does not exist in the build group.
     *
     * @param buildGroup		Build group that holds the collection
     * @param collectionName	Name of the collection
     * @param logicalFiles		Logical files to add
     *
     * @throws BuildException		Thrown if the provided collection does not exist.
     */
    public static void uploadToCollection(BuildGroup buildGroup, String collectionName, List<LogicalFile> logicalFiles) throws BuildException {
        com.ibm.dbb.metadata.Collection sourceCollection = buildGroup.getCollection(collectionName);
        if(sourceCollection == null) {
            throw new BuildException( ZBuilderMessages.getMessage("Task_FULL_ANALYSIS_MISSING_COLLECTION", buildGroup.getName()) );
        } else {
            sourceCollection.addLogicalFiles(logicalFiles);
        }
    }
    /**
     * Splits "DATA.SET.NAME(MEMBER)", also written //'DATA.SET.NAME(MEMBER)', into [data set, member].
     * For example, "USER.COBOL.SRC(PGM1)" gives ["USER.COBOL.SRC", "PGM1"]. Only word characters,
     * $, # and @ and dots are accepted; any other input throws a BuildException with no message.
     */
    public static List<String> splitDsn(String input) throws BuildException {
        String regex = "^(?://'(?=.*'$))?([\\w$#@]+(?:\\.[\\w$#@]+)*)\\(([\\w$#@]+)\\)'?$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        if (!matcher.matches()) {
            throw new BuildException();
        }

        String dataset = matcher.group(1);  // The entire dataset, including periods
        String member = matcher.group(2);

        List<String> output = new ArrayList<>();
        output.add(dataset);
        output.add(member);

        return output;
    }
    
    /**
     * Writes a list to a file, one item at a time.
     *
     * @param file the file to write
     * @param list the items to write
     * @param encoding the encoding to use for the written file.
     *  <code>null</code> uses the build framework's default encoding.
     * @throws BuildException if anything goes wrong while creating the file.
     */
    public static void writeListFile(File file, Collection<String> list, String encoding) throws BuildException {
        // A null encoding selects the framework default for writing, but null is what is passed on
        // to tagFile.
        Charset charset = Charset.forName(encoding == null ? Utils.retrieveEncoding() : encoding);
        // Parent directories must exist before the file is opened
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(file);
                Writer osw = new OutputStreamWriter(os, charset);) {

            // Every item, including the last, is followed by a single "\n".
            for(String item: list) {
                osw.write(item);
                osw.write("\n");
            }

            // Tag the created file with its encoding.
            // Throws IOExceptions of its own.
            Utils.tagFile(file.getAbsolutePath(), encoding);

        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("Error_CREATING_FILE", file.getAbsoluteFile(),  e));
        }
    }
    
    /**
     * Applies some filters to the provided list of files.
     *
     * 1. Removes any items not in the pattern list, if one is provided
     *
     * @param baseList				List of files to be filtered
     * @param pattern				Patterns the kept files must match, or <code>null</code> to keep all
     */

    public static List<String> trimFileList(Collection<String> baseList, List<String> pattern) {
        // Always returns a new list, even when nothing is filtered, so callers may modify it.
        List<String> trimmedList = new ArrayList<>();

        // Escape early if pattern is NULL
        if(pattern == null) {
            // Default to allowing everything
            trimmedList.addAll(baseList);
            return trimmedList;
        }

        // Filter out files not matching the pattern
        FilePatternMatcher matcher = new FilePatternMatcher(pattern);
        for (String file : baseList) {
            if(matcher.matches(file)) {
                trimmedList.add(file);
            }
        }

        return trimmedList;
    }
    
    /**
     * Applies any file sort priority fields in the <code>config</code> to
     * the <code>baseList</code>
     *
     * @param config
     * @param baseList
     *
     * @return new list that has been sorted according to the <code>config</code>
     * @throws BuildException
     */

    public static List<String> sortFileList(TaskVariables config, List<String> baseList) throws BuildException {
        List<String> sortedList = new ArrayList<String>();
        TreeMap<Integer, List<String>> rankings = new TreeMap<Integer, List<String>>();
        List<String> unranked = new ArrayList<String>();

        for(String buildFile: baseList) {
            Object rankObject = config.getFileVariable("fileBuildRank", buildFile);
            if(rankObject != null && Integer.class.isAssignableFrom(rankObject.getClass())) {
                Integer rank = (Integer) rankObject;
                List<String> ranking = rankings.get(rank);

                if(ranking == null) {
                    ranking = new ArrayList<String>();
                    rankings.put(rank, ranking);
                }

                ranking.add(buildFile);
            } else {
                unranked.add(buildFile);
            }
        }

        for(Integer key: rankings.keySet()) {
            List<String> ranking = rankings.get(key);

            if(ranking != null) {
                sortedList.addAll(ranking);
            }
        }

        sortedList.addAll(unranked);

        return sortedList;
    }
    
    /**
     * Parses data set LF dependencies and returns them as a logical file
     *
     * @param dependencyMap The dependencies map. Must have these keys:
     * - fileName
     * - isCICS
     * - isSQL
     * - isDLI
     * - isMQ
     * - dependencies
     * @param workspace
     * @return the logical file with its dependencies
     */
    public static LogicalFile parseDependencyFile(Map<String, Object> dependencyMap, String workspace) {
        // A missing boolean key throws NullPointerException on unboxing, and a missing
        // "dependencies" key throws in the loop.
        String filename = (String) dependencyMap.get("fileName");
        String file = relativizePath(filename, workspace); // Convert build file to relative path
        // The logical name is derived from the file name as given, before relativizing.
        String lname = Utils.createLogicalName(filename);
        boolean isCICS = (boolean) dependencyMap.get("isCICS");
        boolean isSQL  = (boolean) dependencyMap.get("isSQL");
        boolean isDLI  = (boolean) dependencyMap.get("isDLI");
        boolean isMQ   = (boolean) dependencyMap.get("isMQ");

        LogicalFile logicalFile = new IDELogicalFile(lname, file, "UBDF", isCICS, isSQL, isDLI, isMQ);

        for (String dependencyPath : (List<String>) dependencyMap.get("dependencies")) {
            String depFile = relativizePath(dependencyPath, workspace); // Convert dependency file to relative path
            String depLname = CopyToPDS.createMemberName(dependencyPath);

            LogicalDependency lDep = new LogicalDependency(depLname, "SYSLIB", "DFDEP");
            PhysicalDependency newDependency = new PhysicalDependency(lDep, null, workspace, depFile);
            // Each dependency is recorded as already resolved and not excluded, with no further
            // lookup.
            newDependency.setResolved(true);
            newDependency.setExcluded(false);
            logicalFile.addLogicalDependency(newDependency);
        }
        return logicalFile;
    }
}
