/*
 * Implements a build group over the Db2 metadata store's query, update and inTransaction helpers,
 * with every statement scoped by this group's name. Collections and build results come back as
 * handles that hold only the store plus their names or id, and they read their rows on demand.
 * Creating or copying checks existence first and throws BuildException on a clash. Changes that
 * span several tables run inside one inTransaction call.
 */
package com.ibm.dbb.metadata;

import java.util.List;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Messages;

/**
 * A build group of the Db2 metadata store: a row of DBB_BUILD_GROUP, its collections and build results.
 */
class Db2BuildGroup implements BuildGroup {

    /**
     * Shared with every collection and build result this group hands out.
     */
    private final Db2MetadataStore store;
    private final String name;

    Db2BuildGroup(Db2MetadataStore store, String name) {
        this.store = store;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean collectionExists(String name) throws BuildException {
        // The group name and the collection name are both bound, so the same collection name can
        // exist under other groups.
        return !store.query("SELECT NAME FROM DBB_COLLECTION WHERE GROUP_NAME = ? AND NAME = ?", row -> row.getString(1),
                this.name, name).isEmpty();
    }

    @Override
    public Collection createCollection(String name) throws BuildException {
        // Throws COLLECTION_EXISTS before the insert when the name is already taken in this group.
        checkNoCollection(name);
        store.update("INSERT INTO DBB_COLLECTION (GROUP_NAME, NAME) VALUES (?, ?)", this.name, name);
        return new Db2Collection(store, this.name, name);
    }

    @Override
    public Collection copyCollection(String from, String to) throws BuildException {
        // The source must exist, and the target must not.
        if (!collectionExists(from)) {
            throw new BuildException(Messages.getMessage("MetadataStore_COLLECTION_NOT_FOUND", from, name));
        }
        checkNoCollection(to);
        store.inTransaction(() -> {
            store.update("INSERT INTO DBB_COLLECTION (GROUP_NAME, NAME) VALUES (?, ?)", name, to);
            // Rows are copied inside the database with INSERT ... SELECT, and the new name is
            // bound as a typed cast because Db2 does not accept an untyped parameter marker in a
            // select list.
            store.update("INSERT INTO DBB_LOGICAL_FILE (GROUP_NAME, COLLECTION_NAME, FILE, LNAME, LANGUAGE, IS_CICS,"
                    + " IS_SQL, IS_DLI, IS_MQ) SELECT GROUP_NAME, CAST(? AS VARCHAR(256)), FILE, LNAME, LANGUAGE,"
                    + " IS_CICS, IS_SQL, IS_DLI, IS_MQ FROM DBB_LOGICAL_FILE WHERE GROUP_NAME = ? AND COLLECTION_NAME = ?",
                    to, name, from);
            // SEQ is copied as is, so each copied file keeps its dependencies in their original
            // order.
            store.update("INSERT INTO DBB_LOGICAL_DEPENDENCY (GROUP_NAME, COLLECTION_NAME, FILE, SEQ, LNAME, LIBRARY,"
                    + " CATEGORY) SELECT GROUP_NAME, CAST(? AS VARCHAR(256)), FILE, SEQ, LNAME, LIBRARY, CATEGORY"
                    + " FROM DBB_LOGICAL_DEPENDENCY WHERE GROUP_NAME = ? AND COLLECTION_NAME = ?", to, name, from);
        });
        return new Db2Collection(store, name, to);
    }

    @Override
    public Collection getCollection(String name) throws BuildException {
        // Returns null rather than throwing for an unknown name, and SearchPathImpactFinder relies
        // on that to skip the collection.
        return collectionExists(name) ? new Db2Collection(store, this.name, name) : null;
    }

    @Override
    public void deleteCollection(String name) throws BuildException {
        // Dependency rows go first, then file rows, then the collection row. A name that does not
        // exist simply deletes nothing.
        store.inTransaction(() -> {
            store.update("DELETE FROM DBB_LOGICAL_DEPENDENCY WHERE GROUP_NAME = ? AND COLLECTION_NAME = ?", this.name, name);
            store.update("DELETE FROM DBB_LOGICAL_FILE WHERE GROUP_NAME = ? AND COLLECTION_NAME = ?", this.name, name);
            store.update("DELETE FROM DBB_COLLECTION WHERE GROUP_NAME = ? AND NAME = ?", this.name, name);
        });
    }

    @Override
    public BuildResult createBuildResult(String label) throws BuildException {
        // A label may appear only once in a group; a duplicate raises BUILD_RESULT_EXISTS.
        if (!store.query("SELECT ID FROM DBB_BUILD_RESULT WHERE GROUP_NAME = ? AND LABEL = ?", row -> row.getLong(1),
                name, label).isEmpty()) {
            throw new BuildException(Messages.getMessage("MetadataStore_BUILD_RESULT_EXISTS", label, name));
        }
        store.update("INSERT INTO DBB_BUILD_RESULT (GROUP_NAME, LABEL, STATE, STATUS) VALUES (?, ?, 0, 0)", name, label);
        // The generated id is read back by group and label, which the check above keeps unique
        // within the group.
        long id = store.query("SELECT ID FROM DBB_BUILD_RESULT WHERE GROUP_NAME = ? AND LABEL = ?", row -> row.getLong(1),
                name, label).get(0);
        return new Db2BuildResult(store, id, label, 0, 0);
    }

    @Override
    public BuildResult getLastBuildResult(int state, int status) throws BuildException {
        // Newest means the highest id. For example, with ids 7 and 12 both at state 2 and status
        // 0, result 12 is returned.
        List<Db2BuildResult> results = store.query("SELECT ID, LABEL FROM DBB_BUILD_RESULT WHERE GROUP_NAME = ?"
                + " AND STATE = ? AND STATUS = ? ORDER BY ID DESC FETCH FIRST 1 ROWS ONLY",
                row -> new Db2BuildResult(store, row.getLong(1), row.getString(2), state, status), name, state, status);
        if (results.isEmpty()) {
            return null;
        }
        // Properties are loaded only for the result that is returned.
        results.get(0).readProperties();
        return results.get(0);
    }

    private void checkNoCollection(String name) throws BuildException {
        if (collectionExists(name)) {
            throw new BuildException(Messages.getMessage("MetadataStore_COLLECTION_EXISTS", name, this.name));
        }
    }

    @Override
    public String toString() {
        return "{name:" + name + "}";
    }
}
