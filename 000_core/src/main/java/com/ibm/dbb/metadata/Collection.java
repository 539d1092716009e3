package com.ibm.dbb.metadata;

import java.util.List;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;

/**
 * A named set of logical files in a build group, one per file path.
 */
public interface Collection {

    /**
     * Adds the logical file, replacing the one kept for the same file.
     */
    void addLogicalFile(LogicalFile logicalFile) throws BuildException;

    /**
     * Adds the logical files, replacing those kept for the same files.
     */
    void addLogicalFiles(List<LogicalFile> logicalFiles) throws BuildException;

    /**
     * Removes the logical file of this file path, if any.
     */
    void deleteLogicalFile(String file) throws BuildException;

    /**
     * Returns the logical files that have a dependency of the given logical name, and of its library and
     * category unless those are null.
     */
    List<LogicalFile> getLogicalFiles(LogicalDependency logicalDependency) throws BuildException;
}
