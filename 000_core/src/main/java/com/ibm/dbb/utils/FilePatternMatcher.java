package com.ibm.dbb.utils;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Matches file paths (relative to the workspace, e.g. "app/cobol/a.cbl") against one or more patterns. A pattern
 * is a glob ("**.cbl", "app/copy/*.cpy") unless it starts with "regex:"; a path matches when any pattern does.
 * Two matchers with the same patterns in the same order are equal.
 */
public class FilePatternMatcher {

    private final List<String> patterns;
    private final List<PathMatcher> matchers = new ArrayList<>();

    public FilePatternMatcher(String pattern) {
        this(Collections.singletonList(pattern));
    }

    public FilePatternMatcher(List<String> patterns) {
        this.patterns = new ArrayList<>(patterns);
        for (String pattern : patterns) {
            if (!pattern.startsWith("glob:") && !pattern.startsWith("regex:")) {
                pattern = "glob:" + pattern;
            }
            matchers.add(FileSystems.getDefault().getPathMatcher(pattern));
        }
    }

    /**
     * Tells whether the path matches any of the patterns.
     */
    public boolean matches(String path) {
        for (PathMatcher matcher : matchers) {
            if (matcher.matches(Paths.get(path))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FilePatternMatcher && patterns.equals(((FilePatternMatcher) obj).patterns);
    }

    @Override
    public int hashCode() {
        return patterns.hashCode();
    }

    @Override
    public String toString() {
        return patterns.size() == 1 ? patterns.get(0) : patterns.toString();
    }
}
