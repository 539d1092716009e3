package com.ibm.dbb.metadata;

import com.ibm.dbb.build.BuildException;

/**
 * A named group of collections and build results, e.g. one per application and branch.
 */
public interface BuildGroup {

    String getName();

    boolean collectionExists(String name) throws BuildException;

    /**
     * Creates an empty collection.
     */
    Collection createCollection(String name) throws BuildException;

    /**
     * Creates the collection <code>to</code> holding the logical files of <code>from</code>.
     */
    Collection copyCollection(String from, String to) throws BuildException;

    /**
     * Returns the collection of this name, or null when there is none.
     */
    Collection getCollection(String name) throws BuildException;

    void deleteCollection(String name) throws BuildException;

    /**
     * Creates a build result with state 0, status 0 and no properties.
     */
    BuildResult createBuildResult(String label) throws BuildException;

    /**
     * Returns the newest build result with the given state and status (e.g. 2 = complete, 0 = clean), or null.
     */
    BuildResult getLastBuildResult(int state, int status) throws BuildException;
}
