package com.ibm.dbb.dependency;

import java.io.IOException;

/**
 * A scanner that reads a source file and tells what it depends on. Scanners are registered by file extension in
 * the {@link DependencyScannerRegistry}; custom scanners need a public no-argument constructor.
 */
public interface IDependencyScanner {

    /**
     * Scans a file.
     *
     * @param file the file's path relative to sourceDir; it becomes the logical file's path
     * @param sourceDir the folder the path is relative to, usually the workspace
     * @return the logical file with its language, its CICS, SQL, DL/I and MQ flags and its logical dependencies
     * @throws IOException if the file cannot be read
     */
    LogicalFile scan(String file, String sourceDir) throws IOException;
}
