package com.ibm.dbb.dependency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.dbb.utils.FilePatternMatcher;

/**
 * The process-wide choice of scanner for a file: scanners registered by file extension (".cbl", "CBL" and "cbl"
 * name the same one), a default scanner for the other files, and exclude patterns (workspace-relative globs) for
 * files that get no real scan.
 */
public class DependencyScannerRegistry {

    private static final Map<String, IDependencyScanner> scanners = new HashMap<>();
    private static final List<String> excludePatterns = new ArrayList<>();
    private static FilePatternMatcher excludeMatcher;
    private static IDependencyScanner defaultScanner = new DependencyScanner();

    private DependencyScannerRegistry() {}

    /**
     * Registers the scanner of the files with an extension.
     */
    public static synchronized void addScanner(String extension, IDependencyScanner scanner) {
        scanners.put(key(extension), scanner);
    }

    /**
     * Sets the scanner of the files whose extension has no scanner.
     */
    public static synchronized void setDefaultScanner(IDependencyScanner scanner) {
        defaultScanner = scanner;
    }

    /**
     * Adds a glob pattern of workspace-relative files that are not scanned.
     */
    public static synchronized void addExcludeListPattern(String pattern) {
        excludePatterns.add(pattern);
        excludeMatcher = null;
    }

    /**
     * Returns the scanner for a file: a {@link DummyScanner} when the file is excluded, else the one registered for
     * its extension, else the default scanner.
     */
    public static synchronized IDependencyScanner getScanner(String file) {
        if (isExcluded(file)) {
            return new DummyScanner();
        }
        String name = file.substring(file.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        IDependencyScanner scanner = dot < 0 ? null : scanners.get(key(name.substring(dot + 1)));
        return scanner != null ? scanner : defaultScanner;
    }

    /**
     * Tells whether a workspace-relative file matches an exclude pattern.
     */
    public static synchronized boolean isExcluded(String file) {
        if (excludePatterns.isEmpty()) {
            return false;
        }
        if (excludeMatcher == null) {
            excludeMatcher = new FilePatternMatcher(new ArrayList<>(excludePatterns));
        }
        return excludeMatcher.matches(file);
    }

    /**
     * Forgets every registration, so that a next build in the same process starts clean.
     */
    public static synchronized void reset() {
        scanners.clear();
        excludePatterns.clear();
        excludeMatcher = null;
        defaultScanner = new DependencyScanner();
    }

    private static String key(String extension) {
        extension = extension.trim();
        return (extension.startsWith(".") ? extension.substring(1) : extension).toUpperCase();
    }
}
