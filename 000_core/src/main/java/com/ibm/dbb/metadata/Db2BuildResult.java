/*
 * Wraps one DBB_BUILD_RESULT row, identified by its id. Each setter writes to the database first
 * and then updates the copy held here, so a failed statement leaves the local value unchanged.
 * Properties are held as a map from name to values and must be loaded by readProperties for an
 * existing row; getLastBuildResult does this. Attachments and reports are read fully into bytes
 * and written out, and are not kept here.
 */
package com.ibm.dbb.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Messages;

/**
 * A build result of the Db2 metadata store: a row of DBB_BUILD_RESULT with its properties and attachments. The
 * properties are also kept here, so reading them needs no query.
 */
class Db2BuildResult implements BuildResult {

    private final Db2MetadataStore store;
    private final long id;
    private final String label;
    /**
     * Mirrors the row and is used only by toString in this class.
     */
    private int state;
    private int status;
    /**
     * Keys keep the order in which names were first added, and each list keeps its values in the
     * order they were added.
     */
    private final Map<String, List<String>> properties = new LinkedHashMap<>();

    Db2BuildResult(Db2MetadataStore store, long id, String label, int state, int status) {
        this.store = store;
        this.id = id;
        this.label = label;
        this.state = state;
        this.status = status;
    }

    void readProperties() throws BuildException {
        // Rows are ordered by ID so each name's values are rebuilt in the order they were
        // inserted.
        for (String[] property : store.query("SELECT NAME, PROPERTY_VALUE FROM DBB_BUILD_RESULT_PROPERTY"
                + " WHERE RESULT_ID = ? ORDER BY ID", row -> new String[] { row.getString(1), row.getString(2) }, id)) {
            properties.computeIfAbsent(property[0], key -> new ArrayList<>()).add(property[1]);
        }
    }

    long getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setState(int state) throws BuildException {
        store.update("UPDATE DBB_BUILD_RESULT SET STATE = ? WHERE ID = ?", state, id);
        this.state = state;
    }

    @Override
    public void setStatus(int status) throws BuildException {
        store.update("UPDATE DBB_BUILD_RESULT SET STATUS = ? WHERE ID = ?", status, id);
        this.status = status;
    }

    @Override
    public void setProperty(String name, String value) throws BuildException {
        // Deletes every stored value of the name, both in the table and here, before adding the
        // new one.
        store.update("DELETE FROM DBB_BUILD_RESULT_PROPERTY WHERE RESULT_ID = ? AND NAME = ?", id, name);
        // Removing the key moves the name to the end of getPropertyNames. For example, with names
        // a and b, calling setProperty("a", x) gives the order b, a.
        properties.remove(name);
        addProperty(name, value);
    }

    @Override
    public void addProperty(String name, String value) throws BuildException {
        store.update("INSERT INTO DBB_BUILD_RESULT_PROPERTY (RESULT_ID, NAME, PROPERTY_VALUE) VALUES (?, ?, ?)", id,
                name, value);
        properties.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }

    @Override
    public String getProperty(String name) {
        List<String> values = properties.get(name);
        // A list exists only once a value has been added to it, so get(0) never sees an empty
        // list.
        return values == null ? null : values.get(0);
    }

    @Override
    public List<String> getPropertyNames() {
        // Returns a copy, so callers cannot change the map's keys.
        return new ArrayList<>(properties.keySet());
    }

    @Override
    public void addAttachment(String name, InputStream content) throws BuildException {
        store.update("INSERT INTO DBB_BUILD_RESULT_ATTACHMENT (RESULT_ID, NAME, CONTENT) VALUES (?, ?, ?)", id, name,
                read(content));
    }

    @Override
    public void setBuildReport(InputStream content) throws BuildException {
        store.update("UPDATE DBB_BUILD_RESULT SET BUILD_REPORT = ? WHERE ID = ?", read(content), id);
    }

    @Override
    public void setBuildReportData(InputStream content) throws BuildException {
        store.update("UPDATE DBB_BUILD_RESULT SET BUILD_REPORT_DATA = ? WHERE ID = ?", read(content), id);
    }

    /**
     * Reads the stream to its end. An IOException is reported as a DATABASE_ERROR BuildException.
     */
    private static byte[] read(InputStream content) throws BuildException {
        try {
            return content.readAllBytes();
        }
        catch (IOException error) {
            throw new BuildException(Messages.getMessage("MetadataStore_DATABASE_ERROR", error.getMessage()), error);
        }
    }

    @Override
    public String toString() {
        return "{id:" + id + ", label:" + label + ", state:" + state + ", status:" + status + ", properties:"
                + properties + "}";
    }
}
