package com.ibm.dbb.metadata;

import com.ibm.dbb.build.BuildException;

/**
 * A store of build metadata: build groups, each holding collections of logical files and build results. Every
 * change is written through at once; nothing needs saving.
 */
public interface MetadataStore {

    /**
     * Returns the build group of this name, or null when there is none.
     */
    BuildGroup getBuildGroup(String name) throws BuildException;

    boolean buildGroupExists(String name) throws BuildException;

    /**
     * Creates an empty build group.
     */
    BuildGroup createBuildGroup(String name) throws BuildException;

    /**
     * Creates the build group <code>newGroup</code> as a copy of <code>fromGroup</code>: all its collections with
     * their logical files, and its last complete and clean build result with its properties, so that the first
     * build of a topic branch can be incremental.
     */
    BuildGroup createTopicBuildGroup(String fromGroup, String newGroup) throws BuildException;
}
