package com.ibm.dbb.dependency.internal;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.ibm.dbb.dependency.LogicalFile;

/**
 * Logical files known before any scan (e.g. from the IDE's dependency file of a user build), kept for the whole
 * process by workspace and file. A cached file is returned instead of scanning it.
 */
public class LogicalFileCache {

    private static final Map<String, LogicalFile> cache = new HashMap<>();

    private LogicalFileCache() {}

    /**
     * Adds a logical file; its path is relative to the workspace.
     */
    public static synchronized void add(String workspace, LogicalFile logicalFile) {
        cache.put(key(workspace, logicalFile.getFile()), logicalFile);
    }

    /**
     * Returns the cached logical file of a workspace-relative path, or null.
     */
    public static synchronized LogicalFile get(String workspace, String file) {
        return cache.get(key(workspace, file));
    }

    /**
     * Empties the cache, so that a next build in the same process starts clean.
     */
    public static synchronized void reset() {
        cache.clear();
    }

    private static String key(String workspace, String file) {
        return Paths.get(workspace).resolve(file).normalize().toString();
    }
}
