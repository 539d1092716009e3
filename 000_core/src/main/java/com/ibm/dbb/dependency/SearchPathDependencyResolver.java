package com.ibm.dbb.dependency;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.dependency.internal.LogicalFileCache;
import com.ibm.dbb.utils.FilePatternMatcher;

/**
 * Resolves the logical dependencies of a file to files along a search path. A search path is one or more clauses
 * written one after the other, each {@code search:[LIB:CAT]rootDir?path=glob}: the optional filter limits the
 * clause to dependencies of library LIB and category CAT (an empty part matches any), and the glob selects the
 * candidate files under rootDir (a relative rootDir is taken under the workspace). A dependency resolves to the
 * first candidate, clause by clause, whose logical name is the dependency's.
 */
public class SearchPathDependencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(SearchPathDependencyResolver.class);
    private static final String SEARCH = "search:";
    private static final String PATH = "?path=";

    private final List<Clause> clauses = new ArrayList<>();
    // candidate files (relative to the root) per clause root and glob
    private final Map<String, List<String>> candidates = new HashMap<>();

    public SearchPathDependencyResolver(String searchPath) throws BuildException {
        int start = searchPath.indexOf(SEARCH);
        while (start >= 0) {
            int next = searchPath.indexOf(SEARCH, start + SEARCH.length());
            String clause = searchPath.substring(start + SEARCH.length(), next < 0 ? searchPath.length() : next);
            clauses.add(new Clause(clause.trim(), searchPath));
            start = next;
        }
        logger.trace("Search path {} has clauses {}", searchPath, clauses);
    }

    /**
     * Returns the logical file of a workspace-relative file: the one in the {@link LogicalFileCache}, or a scan
     * with the scanner that the {@link DependencyScannerRegistry} names for it.
     *
     * @throws BuildException if the file cannot be scanned
     */
    public static LogicalFile getLogicalFile(String file, String workspace) throws BuildException {
        LogicalFile logicalFile = LogicalFileCache.get(workspace, file);
        if (logicalFile != null) {
            return logicalFile;
        }
        try {
            return DependencyScannerRegistry.getScanner(file).scan(file, workspace);
        } catch (IOException | RuntimeException error) {
            throw new BuildException(Messages.getMessage("DependencyScanner_SCAN_FAILED", file, error), error);
        }
    }

    /**
     * Scans a workspace-relative file and resolves each of its logical dependencies along the search path. A
     * dependency that no clause finds comes back unresolved; one whose file matches an exclude pattern of the
     * {@link DependencyScannerRegistry} comes back marked excluded.
     */
    public List<PhysicalDependency> resolveDependencies(String file, String workspace)
            throws BuildException, DependencyException {
        return resolve(getLogicalFile(file, workspace).getLogicalDependencies(), workspace);
    }

    /**
     * Returns the logical file of a workspace-relative file with the CICS, SQL, DL/I and MQ flags of the files it
     * includes, directly or through other included files, found along the search path.
     */
    public LogicalFile resolveSubsystems(String file, String workspace) throws BuildException, DependencyException {
        LogicalFile logicalFile = getLogicalFile(file, workspace);
        Set<Path> visited = new HashSet<>();
        visited.add(Paths.get(workspace).resolve(file).normalize());
        List<LogicalDependency> dependencies = logicalFile.getLogicalDependencies();
        while (!dependencies.isEmpty()) {
            List<LogicalDependency> next = new ArrayList<>();
            for (PhysicalDependency dependency : resolve(dependencies, workspace)) {
                Path path = dependency.isResolved() ? Paths.get(dependency.getSourceDir(), dependency.getFile()) : null;
                if (path == null || dependency.isExcluded() || !visited.add(path)) {
                    continue;
                }
                LogicalFile included;
                try {
                    included = DependencyScannerRegistry.getScanner(dependency.getFile())
                            .scan(dependency.getFile(), dependency.getSourceDir());
                } catch (IOException error) {
                    throw new DependencyException(
                            Messages.getMessage("DependencyScanner_SCAN_FAILED", path, error), error);
                }
                logicalFile.setCICS(logicalFile.isCICS() || included.isCICS());
                logicalFile.setSQL(logicalFile.isSQL() || included.isSQL());
                logicalFile.setDLI(logicalFile.isDLI() || included.isDLI());
                logicalFile.setMQ(logicalFile.isMQ() || included.isMQ());
                next.addAll(included.getLogicalDependencies());
            }
            dependencies = next;
        }
        return logicalFile;
    }

    /*
     * Resolves each logical dependency along the search path; the impact finder resolves stored ones with it.
     */
    List<PhysicalDependency> resolve(List<LogicalDependency> dependencies, String workspace)
            throws DependencyException {
        List<PhysicalDependency> physicalDependencies = new ArrayList<>();
        for (LogicalDependency dependency : dependencies) {
            PhysicalDependency physicalDependency = null;
            for (Clause clause : clauses) {
                if (!clause.accepts(dependency)) {
                    continue;
                }
                Path root = Paths.get(workspace).resolve(clause.root).normalize();
                for (String candidate : candidates(root, clause.glob)) {
                    if (Utils.createLogicalName(candidate).equalsIgnoreCase(dependency.getLname())) {
                        physicalDependency = new PhysicalDependency(dependency, null, root.toString(), candidate);
                        physicalDependency.setResolved(true);
                        Path inWorkspace = Paths.get(workspace).toAbsolutePath().normalize()
                                .relativize(root.resolve(candidate).toAbsolutePath());
                        physicalDependency.setExcluded(DependencyScannerRegistry.isExcluded(inWorkspace.toString()));
                        break;
                    }
                }
                if (physicalDependency != null) {
                    break;
                }
            }
            if (physicalDependency == null) {
                physicalDependency = new PhysicalDependency(dependency, null, null, null);
            }
            logger.trace("Resolved {}", physicalDependency);
            physicalDependencies.add(physicalDependency);
        }
        return physicalDependencies;
    }

    /*
     * The files under root matching the glob, as sorted root-relative paths, listed once per resolver.
     */
    private List<String> candidates(Path root, String glob) throws DependencyException {
        String key = root + PATH + glob;
        List<String> files = candidates.get(key);
        if (files == null) {
            FilePatternMatcher matcher = new FilePatternMatcher(glob);
            files = new ArrayList<>();
            if (Files.isDirectory(root)) {
                try (Stream<Path> walk = Files.walk(root)) {
                    files = walk.filter(Files::isRegularFile).map(path -> root.relativize(path).toString())
                            .filter(matcher::matches).sorted().collect(Collectors.toList());
                } catch (IOException error) {
                    throw new DependencyException(
                            Messages.getMessage("SearchPathDependencyResolver_SEARCH_FAILED", root, error), error);
                }
            }
            candidates.put(key, files);
        }
        return files;
    }

    /*
     * One search:[LIB:CAT]root?path=glob clause.
     */
    private static class Clause {
        String library;
        String category;
        String root;
        String glob = "**";

        Clause(String clause, String searchPath) throws BuildException {
            if (clause.startsWith("[")) {
                int end = clause.indexOf(']');
                if (end < 0) {
                    throw new BuildException(
                            Messages.getMessage("SearchPathDependencyResolver_BAD_SEARCH_PATH", searchPath));
                }
                String[] filter = clause.substring(1, end).split(":", 2);
                library = filter[0].trim().isEmpty() ? null : filter[0].trim();
                category = filter.length < 2 || filter[1].trim().isEmpty() ? null : filter[1].trim();
                clause = clause.substring(end + 1);
            }
            int path = clause.indexOf(PATH);
            root = (path < 0 ? clause : clause.substring(0, path)).trim();
            if (path >= 0) {
                glob = clause.substring(path + PATH.length()).trim();
            }
            if (root.isEmpty() || glob.isEmpty()) {
                throw new BuildException(
                        Messages.getMessage("SearchPathDependencyResolver_BAD_SEARCH_PATH", searchPath));
            }
        }

        boolean accepts(LogicalDependency dependency) {
            return (library == null || library.equalsIgnoreCase(dependency.getLibrary()))
                    && (category == null || category.equalsIgnoreCase(dependency.getCategory()));
        }

        @Override
        public String toString() {
            return "[" + library + ":" + category + "]" + root + PATH + glob;
        }
    }
}
