/*
 * Keeps the logical files of one collection as a JSON array in one file, holding no state in
 * memory besides the path. Every call reads the whole file into a map keyed by file path, and
 * every change writes the whole map back. Adding a logical file whose path is already present
 * replaces that entry, so the path works as the collection's key. Dependency lookups scan every
 * file and each of its dependencies.
 */
package com.ibm.dbb.metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;

/**
 * A collection of the file metadata store: a JSON array of logical files, read and rewritten on each change.
 */
class FileCollection implements Collection {

    private final File file;

    FileCollection(File file) {
        this.file = file;
    }

    @Override
    public void addLogicalFile(LogicalFile logicalFile) throws BuildException {
        // Goes through the list form, so a single file costs one read and one write.
        addLogicalFiles(Collections.singletonList(logicalFile));
    }

    @Override
    public void addLogicalFiles(List<LogicalFile> logicalFiles) throws BuildException {
        Map<String, LogicalFile> files = read();
        for (LogicalFile logicalFile : logicalFiles) {
            // put on an existing path replaces the entry but keeps its place: with a.cbl and b.cbl
            // stored, adding a new a.cbl leaves a.cbl first.
            files.put(logicalFile.getFile(), logicalFile);
        }
        write(files);
    }

    @Override
    public void deleteLogicalFile(String path) throws BuildException {
        Map<String, LogicalFile> files = read();
        // Writes only when something was removed; an unknown path leaves the file untouched.
        if (files.remove(path) != null) {
            write(files);
        }
    }

    @Override
    public List<LogicalFile> getLogicalFiles(LogicalDependency logicalDependency) throws BuildException {
        List<LogicalFile> found = new ArrayList<>();
        for (LogicalFile logicalFile : read().values()) {
            for (LogicalDependency dependency : logicalFile.getLogicalDependencies()) {
                // lname must match, with Objects.equals letting two nulls match; a null library or
                // category in the query matches any value. Example: query (PAYCPY, null, COPY)
                // matches dependency (PAYCPY, SYSLIB, COPY).
                if (Objects.equals(dependency.getLname(), logicalDependency.getLname())
                        && matches(logicalDependency.getLibrary(), dependency.getLibrary())
                        && matches(logicalDependency.getCategory(), dependency.getCategory())) {
                    found.add(logicalFile);
                    // Stops at the first match, so a file is listed once even when several of its
                    // dependencies match.
                    break;
                }
            }
        }
        return found;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    private Map<String, LogicalFile> read() throws BuildException {
        Map<String, LogicalFile> files = new LinkedHashMap<>();
        for (JsonNode json : FileMetadataStore.read(file)) {
            // path() yields a missing node whose asBoolean is false, so absent flags read as
            // false; text gives null for a missing field.
            LogicalFile logicalFile = new LogicalFile(text(json, "lname"), text(json, "file"), text(json, "language"),
                    json.path("cics").asBoolean(), json.path("sql").asBoolean(), json.path("dli").asBoolean(),
                    json.path("mq").asBoolean());
            for (JsonNode dependency : json.path("logicalDependencies")) {
                logicalFile.addLogicalDependency(new LogicalDependency(text(dependency, "lname"),
                        text(dependency, "library"), text(dependency, "category")));
            }
            // Should the array hold two entries with the same file, the later one wins and keeps
            // the earlier one's place.
            files.put(logicalFile.getFile(), logicalFile);
        }
        return files;
    }

    private void write(Map<String, LogicalFile> files) throws BuildException {
        ArrayNode array = FileMetadataStore.MAPPER.createArrayNode();
        for (LogicalFile logicalFile : files.values()) {
            // read expects the fields lname, file, language, cics, sql, dli, mq and
            // logicalDependencies in the map that toJSON returns.
            array.add(FileMetadataStore.MAPPER.valueToTree(logicalFile.toJSON()));
        }
        FileMetadataStore.write(file, array);
    }

    private static String text(JsonNode json, String field) {
        JsonNode value = json.get(field);
        // asText on a JSON null node returns the text "null", so null nodes are checked first.
        return value == null || value.isNull() ? null : value.asText();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
