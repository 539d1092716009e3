/*
 * Resolves build groups to folders under one location and provides the JSON helpers the other file
 * classes share: one ObjectMapper, read and write that turn IOException into BuildException, and
 * URL encoding for names. Groups are not cached; each lookup checks the folder again and returns a
 * new FileBuildGroup. A topic group is made by creating the new folders, copying every collection
 * file byte for byte, and then copying the source's last result with state 2 and status 0.
 */
package com.ibm.dbb.metadata;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Messages;

/**
 * A metadata store kept in files: a folder per build group holding <code>collections/&lt;name&gt;.json</code>
 * (the logical files as a JSON array) and <code>results/&lt;label&gt;/</code> (result.json, attachments, build
 * report). Names are URL-encoded to make file names, as branch names may hold slashes.
 */
class FileMetadataStore implements MetadataStore {

    /**
     * An ObjectMapper can be shared once it is set up, so one instance serves all reads and
     * writes.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final File location;

    /**
     * The location is not created here; mkdirs in createBuildGroup creates it along with the first
     * group.
     */
    FileMetadataStore(File location) {
        this.location = location;
    }

    @Override
    public BuildGroup getBuildGroup(String name) {
        return buildGroupExists(name) ? new FileBuildGroup(name, groupDir(name)) : null;
    }

    @Override
    public boolean buildGroupExists(String name) {
        return groupDir(name).isDirectory();
    }

    @Override
    public BuildGroup createBuildGroup(String name) throws BuildException {
        if (buildGroupExists(name)) {
            throw new BuildException(Messages.getMessage("MetadataStore_BUILD_GROUP_EXISTS", name));
        }
        File dir = groupDir(name);
        // mkdirs also creates the location and group folder; its result is ignored, which is why
        // the folder is checked afterwards.
        new File(dir, FileBuildGroup.COLLECTIONS).mkdirs();
        new File(dir, FileBuildGroup.RESULTS).mkdirs();
        if (!dir.isDirectory()) {
            // mkdirs gives no cause, so the detail is left empty.
            throw new BuildException(Messages.getMessage("MetadataStore_FILE_ERROR", dir, ""));
        }
        return new FileBuildGroup(name, dir);
    }

    @Override
    public BuildGroup createTopicBuildGroup(String fromGroup, String newGroup) throws BuildException {
        // getBuildGroup returns a FileBuildGroup or null, so the cast holds.
        FileBuildGroup from = (FileBuildGroup) getBuildGroup(fromGroup);
        if (from == null) {
            throw new BuildException(Messages.getMessage("MetadataStore_BUILD_GROUP_NOT_FOUND", fromGroup));
        }
        FileBuildGroup group = (FileBuildGroup) createBuildGroup(newGroup);
        File[] collections = new File(from.getDir(), FileBuildGroup.COLLECTIONS).listFiles();
        try {
            // File names are already encoded and are reused as they are; the new group's
            // collections folder is empty at this point.
            for (File collection : collections) {
                Files.copy(collection.toPath(), new File(group.getDir(), FileBuildGroup.COLLECTIONS + "/"
                        + collection.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException error) {
            throw new BuildException(Messages.getMessage("MetadataStore_FILE_ERROR", group.getDir(), error.getMessage()), error);
        }
        // Only the single last result is copied, and only its result.json content, without
        // attachments or reports.
        FileBuildResult last = (FileBuildResult) from.getLastBuildResult(2, 0);
        if (last != null) {
            group.copyBuildResult(last);
        }
        return group;
    }

    private File groupDir(String name) {
        // Example: main stays main, and feature/a b becomes feature%2Fa+b.
        return new File(location, encode(name));
    }

    static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    static String decode(String fileName) {
        return URLDecoder.decode(fileName, StandardCharsets.UTF_8);
    }

    static JsonNode read(File file) throws BuildException {
        try {
            // readTree parses the whole file; a failure names the file in the BuildException.
            return MAPPER.readTree(file);
        }
        catch (IOException error) {
            throw new BuildException(Messages.getMessage("MetadataStore_FILE_ERROR", file, error.getMessage()), error);
        }
    }

    static void write(File file, Object json) throws BuildException {
        try {
            // Pretty-printed and replacing the whole file; json may be a node or any value Jackson
            // can serialize.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, json);
        }
        catch (IOException error) {
            throw new BuildException(Messages.getMessage("MetadataStore_FILE_ERROR", file, error.getMessage()), error);
        }
    }
}
