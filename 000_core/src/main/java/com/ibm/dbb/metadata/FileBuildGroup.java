/*
 * Maps one build group to a folder: each collection is a JSON file under collections, and each
 * build result is a folder under results. Names are URL-encoded through FileMetadataStore.encode.
 * Nothing is cached: existence checks look at the file system, and the result queries read every
 * result.json again on each call. Each result gets a creation order number one past the highest in
 * the group, and getLastBuildResult uses it to pick the newest match.
 */
package com.ibm.dbb.metadata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Messages;

/**
 * A build group of the file metadata store: a folder with the collections and results folders.
 */
class FileBuildGroup implements BuildGroup {

    /**
     * Folder names shared with FileMetadataStore, which creates both when it creates a group and
     * copies from collections for a topic group.
     */
    static final String COLLECTIONS = "collections";
    static final String RESULTS = "results";

    private final String name;
    /**
     * Expected to hold the collections and results folders already;
     * FileMetadataStore.createBuildGroup makes them.
     */
    private final File dir;

    FileBuildGroup(String name, File dir) {
        this.name = name;
        this.dir = dir;
    }

    File getDir() {
        return dir;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean collectionExists(String name) {
        // isFile, so a folder of that name does not count as a collection.
        return collectionFile(name).isFile();
    }

    @Override
    public Collection createCollection(String name) throws BuildException {
        checkNoCollection(name);
        FileCollection collection = new FileCollection(collectionFile(name));
        // Written as an empty JSON array at once, so collectionExists sees it and a later read
        // parses it.
        FileMetadataStore.write(collectionFile(name), FileMetadataStore.MAPPER.createArrayNode());
        return collection;
    }

    @Override
    public Collection copyCollection(String from, String to) throws BuildException {
        if (!collectionExists(from)) {
            throw new BuildException(Messages.getMessage("MetadataStore_COLLECTION_NOT_FOUND", from, name));
        }
        checkNoCollection(to);
        try {
            // A byte copy of the JSON file; checkNoCollection runs first because Files.copy
            // without REPLACE_EXISTING fails on an existing target.
            Files.copy(collectionFile(from).toPath(), collectionFile(to).toPath());
        }
        catch (IOException error) {
            throw new BuildException(Messages.getMessage("MetadataStore_FILE_ERROR", collectionFile(to), error.getMessage()), error);
        }
        return new FileCollection(collectionFile(to));
    }

    @Override
    public Collection getCollection(String name) {
        return collectionExists(name) ? new FileCollection(collectionFile(name)) : null;
    }

    @Override
    public void deleteCollection(String name) {
        // The result of delete is ignored, so deleting a missing collection does nothing and
        // reports nothing.
        collectionFile(name).delete();
    }

    @Override
    public BuildResult createBuildResult(String label) throws BuildException {
        File resultDir = resultDir(label);
        if (resultDir.exists()) {
            throw new BuildException(Messages.getMessage("MetadataStore_BUILD_RESULT_EXISTS", label, name));
        }
        // A fresh result starts with state 0, status 0 and no properties, the field defaults of
        // FileBuildResult, and is written at once so results() lists it.
        resultDir.mkdirs();
        FileBuildResult result = new FileBuildResult(resultDir, label, nextOrder());
        result.write();
        return result;
    }

    @Override
    public BuildResult getLastBuildResult(int state, int status) throws BuildException {
        FileBuildResult last = null;
        // Of the results with exactly this state and status, the highest order wins. Example:
        // orders 0, 1 and 2 where only 0 and 2 match give the result of order 2; null when none
        // match.
        for (FileBuildResult result : results()) {
            if (result.getState() == state && result.getStatus() == status
                    && (last == null || result.getOrder() > last.getOrder())) {
                last = result;
            }
        }
        return last;
    }

    /**
     * Copies the label, state, status and properties of a result of another group into this group.
     */
    void copyBuildResult(FileBuildResult source) throws BuildException {
        // Unlike createBuildResult, this does not refuse an existing label folder; it reuses the
        // folder and rewrites its result.json. The order is this group's next one, not the
        // source's.
        File resultDir = resultDir(source.getLabel());
        resultDir.mkdirs();
        FileBuildResult copy = new FileBuildResult(resultDir, source.getLabel(), nextOrder());
        copy.copyFrom(source);
        copy.write();
    }

    private long nextOrder() throws BuildException {
        // One past the highest order in the group, or 0 with no results. Example: orders 0 and 3
        // give 4.
        long order = 0;
        for (FileBuildResult result : results()) {
            order = Math.max(order, result.getOrder() + 1);
        }
        return order;
    }

    private List<FileBuildResult> results() throws BuildException {
        List<FileBuildResult> results = new ArrayList<>();
        for (File resultDir : new File(dir, RESULTS).listFiles()) {
            // Only folders holding a result.json count; any other entry under results is skipped.
            if (new File(resultDir, FileBuildResult.RESULT).isFile()) {
                results.add(FileBuildResult.read(resultDir));
            }
        }
        return results;
    }

    private void checkNoCollection(String name) throws BuildException {
        if (collectionExists(name)) {
            throw new BuildException(Messages.getMessage("MetadataStore_COLLECTION_EXISTS", name, this.name));
        }
    }

    private File collectionFile(String name) {
        // Encoding keeps a slash in a name from making a subfolder: feature/x becomes
        // feature%2Fx.json.
        return new File(dir, COLLECTIONS + "/" + FileMetadataStore.encode(name) + ".json");
    }

    private File resultDir(String label) {
        return new File(dir, RESULTS + "/" + FileMetadataStore.encode(label));
    }

    @Override
    public String toString() {
        return "{name:" + name + ", dir:" + dir + "}";
    }
}
