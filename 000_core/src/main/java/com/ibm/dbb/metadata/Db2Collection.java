/*
 * Handles one collection of a group, keyed in every statement by group name, collection name and
 * file path. addLogicalFiles replaces each file inside one transaction: it deletes the old rows,
 * inserts a file row with its flags stored as 1 or 0, then inserts the dependency rows numbered by
 * SEQ in list order. getLogicalFiles first finds matching files with an EXISTS subquery, then runs
 * one more query per file to load that file's full dependency list in SEQ order.
 */
package com.ibm.dbb.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;

/**
 * A collection of the Db2 metadata store: its logical files are rows of DBB_LOGICAL_FILE, their dependencies rows
 * of DBB_LOGICAL_DEPENDENCY.
 */
class Db2Collection implements Collection {

    private final Db2MetadataStore store;
    private final String group;
    private final String name;

    Db2Collection(Db2MetadataStore store, String group, String name) {
        this.store = store;
        this.group = group;
        this.name = name;
    }

    @Override
    public void addLogicalFile(LogicalFile logicalFile) throws BuildException {
        // Goes through the list path, so a single add gets the same replacement and transaction.
        addLogicalFiles(Collections.singletonList(logicalFile));
    }

    @Override
    public void addLogicalFiles(List<LogicalFile> logicalFiles) throws BuildException {
        store.inTransaction(() -> {
            for (LogicalFile logicalFile : logicalFiles) {
                // Deleting first makes a re-add a replacement. If a file appears twice in the
                // list, the later entry wins.
                delete(logicalFile.getFile());
                store.update("INSERT INTO DBB_LOGICAL_FILE (GROUP_NAME, COLLECTION_NAME, FILE, LNAME, LANGUAGE, IS_CICS,"
                        + " IS_SQL, IS_DLI, IS_MQ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", group, name, logicalFile.getFile(),
                        logicalFile.getLname(), logicalFile.getLanguage(), flag(logicalFile.isCICS()),
                        flag(logicalFile.isSQL()), flag(logicalFile.isDLI()), flag(logicalFile.isMQ()));
                // SEQ restarts at 0 for each file, so dependencies [A, B, C] are stored as 0, 1,
                // 2, which getLogicalFiles uses to restore the order.
                int seq = 0;
                for (LogicalDependency dependency : logicalFile.getLogicalDependencies()) {
                    store.update("INSERT INTO DBB_LOGICAL_DEPENDENCY (GROUP_NAME, COLLECTION_NAME, FILE, SEQ, LNAME,"
                            + " LIBRARY, CATEGORY) VALUES (?, ?, ?, ?, ?, ?, ?)", group, name, logicalFile.getFile(),
                            seq++, dependency.getLname(), dependency.getLibrary(), dependency.getCategory());
                }
            }
        });
    }

    @Override
    public void deleteLogicalFile(String file) throws BuildException {
        // A standalone delete gets its own transaction; addLogicalFiles calls delete inside its
        // own.
        store.inTransaction(() -> delete(file));
    }

    private void delete(String file) throws BuildException {
        // Dependency rows are removed before their file row.
        store.update("DELETE FROM DBB_LOGICAL_DEPENDENCY WHERE GROUP_NAME = ? AND COLLECTION_NAME = ? AND FILE = ?",
                group, name, file);
        store.update("DELETE FROM DBB_LOGICAL_FILE WHERE GROUP_NAME = ? AND COLLECTION_NAME = ? AND FILE = ?", group,
                name, file);
    }

    @Override
    public List<LogicalFile> getLogicalFiles(LogicalDependency logicalDependency) throws BuildException {
        // EXISTS returns each file once even when several of its dependencies match.
        StringBuilder sql = new StringBuilder("SELECT FILE, LNAME, LANGUAGE, IS_CICS, IS_SQL, IS_DLI, IS_MQ"
                + " FROM DBB_LOGICAL_FILE F WHERE GROUP_NAME = ? AND COLLECTION_NAME = ? AND EXISTS (SELECT 1"
                + " FROM DBB_LOGICAL_DEPENDENCY D WHERE D.GROUP_NAME = F.GROUP_NAME"
                + " AND D.COLLECTION_NAME = F.COLLECTION_NAME AND D.FILE = F.FILE AND D.LNAME = ?");
        // The bound values must follow the order of the markers: group, collection and lname, then
        // library and category when each is given.
        List<Object> values = new ArrayList<>(List.of(group, name, logicalDependency.getLname()));
        // A null library or category adds no filter. For example, (lname, null, "COPY") binds
        // group, name, lname, "COPY" and matches any library.
        if (logicalDependency.getLibrary() != null) {
            sql.append(" AND D.LIBRARY = ?");
            values.add(logicalDependency.getLibrary());
        }
        if (logicalDependency.getCategory() != null) {
            sql.append(" AND D.CATEGORY = ?");
            values.add(logicalDependency.getCategory());
        }
        sql.append(") ORDER BY FILE");
        // Column 2 (LNAME) and column 1 (FILE) feed the constructor in that order, and a flag
        // counts as true only when it is exactly 1.
        List<LogicalFile> logicalFiles = store.query(sql.toString(), row -> new LogicalFile(row.getString(2),
                row.getString(1), row.getString(3), row.getInt(4) == 1, row.getInt(5) == 1, row.getInt(6) == 1,
                row.getInt(7) == 1), values.toArray());
        // This loads every dependency of each file, not only the ones that matched, so callers
        // must filter for themselves.
        for (LogicalFile logicalFile : logicalFiles) {
            for (LogicalDependency dependency : store.query("SELECT LNAME, LIBRARY, CATEGORY FROM DBB_LOGICAL_DEPENDENCY"
                    + " WHERE GROUP_NAME = ? AND COLLECTION_NAME = ? AND FILE = ? ORDER BY SEQ",
                    row -> new LogicalDependency(row.getString(1), row.getString(2), row.getString(3)), group, name,
                    logicalFile.getFile())) {
                logicalFile.addLogicalDependency(dependency);
            }
        }
        return logicalFiles;
    }

    private static int flag(boolean value) {
        // Booleans are stored as 1 or 0, and getLogicalFiles reads them back by comparing with 1.
        return value ? 1 : 0;
    }

    @Override
    public String toString() {
        return "{group:" + group + ", name:" + name + "}";
    }
}
