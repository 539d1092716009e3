/*
 * Looks up the configured build group in the current metadata store, then works through the named
 * collections in the order given, skipping any the group lacks. For each collection it asks for
 * the logical files that depend on the changed file's logical name. It keeps only those
 * dependencies whose name matches and resolves them with a search-path resolver built once at
 * construction. A logical file counts as impacted when one of those dependencies resolves to the
 * changed file's own absolute path.
 */
package com.ibm.dbb.dependency;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.metadata.Collection;
import com.ibm.dbb.metadata.MetadataStore;
import com.ibm.dbb.metadata.MetadataStoreFactory;

/**
 * Finds the files impacted by a changed file: the logical files, in the named collections of a build group of the
 * current metadata store, that have a dependency on the changed file's logical name which resolves along the
 * search path to the changed file itself.
 */
public class SearchPathImpactFinder {

    private static final Logger logger = LoggerFactory.getLogger(SearchPathImpactFinder.class);

    /**
     * Built once from the search path and reused by every call, so the finder keeps no state from
     * one call to the next.
     */
    private final SearchPathDependencyResolver resolver;
    private final String buildGroupName;
    private final List<String> collectionNames;

    public SearchPathImpactFinder(String searchPath, String buildGroupName, List<String> collectionNames)
            throws BuildException {
        // The only call here that can throw, so any BuildException surfaces at construction rather
        // than on the first search.
        this.resolver = new SearchPathDependencyResolver(searchPath);
        this.buildGroupName = buildGroupName;
        this.collectionNames = collectionNames;
    }

    /**
     * Returns the files impacted by the workspace-relative changed file, each with the collection it was found in.
     */
    public Set<ImpactFile> findImpactedFiles(String changedFile, String workspace)
            throws BuildException, DependencyException {
        MetadataStore store = MetadataStoreFactory.getMetadataStore();
        // A missing store and a missing group both end in the same BUILD_GROUP_NOT_FOUND error.
        BuildGroup group = store == null ? null : store.getBuildGroup(buildGroupName);
        if (group == null) {
            throw new BuildException(Messages.getMessage("MetadataStore_BUILD_GROUP_NOT_FOUND", buildGroupName));
        }
        String lname = Utils.createLogicalName(changedFile);
        // Made absolute and normalized so it can equal a resolved path written another way, e.g.
        // workspace "/ws" and "app/../app/A.cbl" give "/ws/app/A.cbl".
        Path changed = Paths.get(workspace).resolve(changedFile).toAbsolutePath().normalize();
        // Keeps impacted files in the order they are found, collection by collection.
        Set<ImpactFile> impactedFiles = new LinkedHashSet<>();
        for (String collectionName : collectionNames) {
            Collection collection = group.getCollection(collectionName);
            if (collection == null) {
                continue;
            }
            // Library and category are null, so files match on the logical name alone, whatever
            // library or category their dependency has.
            for (LogicalFile logicalFile : collection.getLogicalFiles(new LogicalDependency(lname, null, null))) {
                // Each file comes back with all of its dependencies, so only those naming the
                // changed file are passed to the resolver.
                List<LogicalDependency> dependencies = new ArrayList<>();
                for (LogicalDependency dependency : logicalFile.getLogicalDependencies()) {
                    if (lname.equals(dependency.getLname())) {
                        dependencies.add(dependency);
                    }
                }
                for (PhysicalDependency dependency : resolver.resolve(dependencies, workspace)) {
                    // Unresolved dependencies are skipped, and the resolved path is normalized the
                    // same way as the changed path so the two can be compared.
                    if (dependency.isResolved() && Paths.get(dependency.getSourceDir(), dependency.getFile())
                            .toAbsolutePath().normalize().equals(changed)) {
                        impactedFiles.add(new ImpactFile(logicalFile, collectionName));
                        // One matching dependency is enough, so each logical file is added at most
                        // once for each collection.
                        break;
                    }
                }
            }
        }
        logger.trace("Files impacted by {}: {}", changedFile, impactedFiles);
        return impactedFiles;
    }
}
