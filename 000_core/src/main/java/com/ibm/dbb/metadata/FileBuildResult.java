/*
 * Holds one build result in memory and mirrors it to result.json in its folder. read rebuilds a
 * result from that file, and each setter changes a field and then rewrites the whole file.
 * Properties can have several values each: they are kept per name in insertion order and written
 * as a flat array of name-value pairs, which read groups back by name. Attachments and the build
 * report are streamed straight into files in the same folder and are not part of result.json.
 */
package com.ibm.dbb.metadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Messages;

/**
 * A build result of the file metadata store: a folder with result.json (label, creation order, state, status,
 * properties), the attachments and the build report, rewritten on each change.
 */
class FileBuildResult implements BuildResult {

    static final String RESULT = "result.json";

    private final File dir;
    private final String label;
    /**
     * Rank of creation within the group, set by FileBuildGroup and fixed for the life of the
     * object; getLastBuildResult compares it.
     */
    private final long order;
    private int state;
    private int status;
    /**
     * LinkedHashMap keeps names in first-insertion order, which is the order getPropertyNames and
     * result.json show.
     */
    private final Map<String, List<String>> properties = new LinkedHashMap<>();

    FileBuildResult(File dir, String label, long order) {
        this.dir = dir;
        this.label = label;
        this.order = order;
    }

    static FileBuildResult read(File dir) throws BuildException {
        JsonNode json = FileMetadataStore.read(new File(dir, RESULT));
        // The file must hold label, order, state, status and properties, as write produces; get
        // returns null for a missing field.
        FileBuildResult result = new FileBuildResult(dir, json.get("label").asText(), json.get("order").asLong());
        result.state = json.get("state").asInt();
        result.status = json.get("status").asInt();
        // Each pair appends one value, so repeated names rebuild their list in file order.
        for (JsonNode property : json.get("properties")) {
            result.values(property.get("name").asText()).add(property.get("value").asText());
        }
        return result;
    }

    void write() throws BuildException {
        ObjectNode json = FileMetadataStore.MAPPER.createObjectNode();
        // put returns the same node, so the four scalar fields chain.
        json.put("label", label).put("order", order).put("state", state).put("status", status);
        ArrayNode array = json.putArray("properties");
        // Flattened: a name with values a and b becomes two entries, {name, a} and {name, b}, and
        // read turns them back into one list.
        for (Map.Entry<String, List<String>> property : properties.entrySet()) {
            for (String value : property.getValue()) {
                array.addObject().put("name", property.getKey()).put("value", value);
            }
        }
        // Replaces the whole file each time.
        FileMetadataStore.write(new File(dir, RESULT), json);
    }

    /**
     * Copies state, status and a fresh list per property, so later changes to one result do not
     * reach the other; label and order stay the copy's own. Only memory changes, so the caller
     * writes afterwards.
     */
    void copyFrom(FileBuildResult source) {
        state = source.state;
        status = source.status;
        for (Map.Entry<String, List<String>> property : source.properties.entrySet()) {
            properties.put(property.getKey(), new ArrayList<>(property.getValue()));
        }
    }

    long getOrder() {
        return order;
    }

    int getState() {
        return state;
    }

    int getStatus() {
        return status;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setState(int state) throws BuildException {
        this.state = state;
        write();
    }

    @Override
    public void setStatus(int status) throws BuildException {
        this.status = status;
        write();
    }

    @Override
    public void setProperty(String name, String value) throws BuildException {
        // Removing the name first leaves exactly one value, and it also moves the name to the end
        // of the insertion order.
        properties.remove(name);
        addProperty(name, value);
    }

    @Override
    public void addProperty(String name, String value) throws BuildException {
        // Appends the value to any values already there and saves.
        values(name).add(value);
        write();
    }

    @Override
    public String getProperty(String name) {
        List<String> values = properties.get(name);
        // Lists are only created just before a value is added, so get(0) finds an element; an
        // unknown name gives null.
        return values == null ? null : values.get(0);
    }

    @Override
    public List<String> getPropertyNames() {
        // A copy, so callers cannot change the map's keys through it.
        return new ArrayList<>(properties.keySet());
    }

    @Override
    public void addAttachment(String name, InputStream content) throws BuildException {
        File attachments = new File(dir, "attachments");
        // The attachments folder is made on the first attachment; the encoded name stays a single
        // file name.
        attachments.mkdirs();
        save(new File(attachments, FileMetadataStore.encode(name)), content);
    }

    @Override
    public void setBuildReport(InputStream content) throws BuildException {
        // Fixed file names, so each call replaces the earlier report.
        save(new File(dir, "BuildReport.html"), content);
    }

    @Override
    public void setBuildReportData(InputStream content) throws BuildException {
        save(new File(dir, "BuildReport.json"), content);
    }

    private List<String> values(String name) {
        return properties.computeIfAbsent(name, key -> new ArrayList<>());
    }

    private static void save(File file, InputStream content) throws BuildException {
        try {
            // Overwrites an existing file; the stream is read to its end and left open for the
            // caller to close.
            Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException error) {
            throw new BuildException(Messages.getMessage("MetadataStore_FILE_ERROR", file, error.getMessage()), error);
        }
    }

    @Override
    public String toString() {
        return "{label:" + label + ", state:" + state + ", status:" + status + ", properties:" + properties + "}";
    }
}
