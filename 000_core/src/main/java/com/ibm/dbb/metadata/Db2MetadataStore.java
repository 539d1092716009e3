/*
 * Keeps build groups, collections of logical files and build results in Db2 tables through a
 * single JDBC connection that lives as long as the store. The constructor opens the connection and
 * runs the bundled schema script only when no table named DBB_BUILD_GROUP is listed. The group and
 * result handles it creates get the store itself. The package-private update, query and
 * inTransaction helpers all work on that one shared connection. Every SQL string goes through
 * prepare, which binds values by position, and each SQLException becomes a BuildException carrying
 * the database-error message.
 */
package com.ibm.dbb.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Messages;

/**
 * A metadata store in a Db2 database reached by JDBC, with the tables of <code>metadata-schema.sql</code>, which
 * it creates when they are missing. One connection in auto-commit mode, so every change is written through.
 */
class Db2MetadataStore implements MetadataStore {

    private static final Logger logger = LoggerFactory.getLogger(Db2MetadataStore.class);

    /**
     * Reads the columns of a row of a query.
     */
    interface RowReader<T> {
        /**
         * Called once per row with the cursor already on that row; it should only read columns,
         * because query advances the ResultSet itself.
         */
        T read(ResultSet row) throws SQLException;
    }

    /**
     * Shared by every statement and by inTransaction; auto-commit is off only while a transaction
     * runs, so any statement made on this store during that span joins the open transaction.
     */
    private final Connection connection;

    Db2MetadataStore(String url, Properties connectionProperties) throws BuildException {
        try {
            connection = DriverManager.getConnection(url, connectionProperties);
            // Lists tables of every catalog and schema the connection can see and matches by name
            // alone, ignoring case; finding DBB_BUILD_GROUP is taken to mean the whole schema
            // exists, so other tables are not checked.
            try (ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
                while (tables.next()) {
                    if ("DBB_BUILD_GROUP".equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
                        // Leaves the constructor with the connection open and skips createTables.
                        return;
                    }
                }
            }
            // Reached only when no listed table matched.
            createTables();
        }
        catch (SQLException | IOException error) {
            throw new BuildException(Messages.getMessage("MetadataStore_DATABASE_ERROR", error.getMessage()), error);
        }
    }

    /**
     * Reads metadata-schema.sql from the classpath beside this class and runs it piece by piece,
     * since one JDBC execute call runs one statement.
     */
    private void createTables() throws SQLException, IOException {
        logger.debug("Creating the metadata tables in {}", connection.getMetaData().getURL());
        String schema;
        try (InputStream in = Db2MetadataStore.class.getResourceAsStream("metadata-schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement statement = connection.createStatement()) {
            // (?m) makes ^ and $ match at each line, so each whole line starting with -- is
            // blanked before the split on semicolons; for example "-- groups\nCREATE TABLE A (X
            // INT);\n" splits into "\nCREATE TABLE A (X INT)" and "\n", and the blank second piece
            // is skipped, so the script must hold no semicolons other than statement ends.
            for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    @Override
    public BuildGroup getBuildGroup(String name) throws BuildException {
        // The handle holds only this store and the name; no row is read beyond the existence
        // check.
        return buildGroupExists(name) ? new Db2BuildGroup(this, name) : null;
    }

    @Override
    public boolean buildGroupExists(String name) throws BuildException {
        // Reads the NAME column of each matching row; an empty list means no group has this name.
        return !query("SELECT NAME FROM DBB_BUILD_GROUP WHERE NAME = ?", row -> row.getString(1), name).isEmpty();
    }

    @Override
    public BuildGroup createBuildGroup(String name) throws BuildException {
        // Checked first so an existing name ends with the BUILD_GROUP_EXISTS message before any
        // insert runs.
        if (buildGroupExists(name)) {
            throw new BuildException(Messages.getMessage("MetadataStore_BUILD_GROUP_EXISTS", name));
        }
        update("INSERT INTO DBB_BUILD_GROUP (NAME) VALUES (?)", name);
        return new Db2BuildGroup(this, name);
    }

    @Override
    public BuildGroup createTopicBuildGroup(String fromGroup, String newGroup) throws BuildException {
        // The source is checked before anything is inserted, so a missing source leaves no new
        // group behind.
        if (!buildGroupExists(fromGroup)) {
            throw new BuildException(Messages.getMessage("MetadataStore_BUILD_GROUP_NOT_FOUND", fromGroup));
        }
        // Also fails when newGroup already exists, before any rows are copied.
        Db2BuildGroup group = (Db2BuildGroup) createBuildGroup(newGroup);
        // INSERT ... SELECT copies inside the database; the new group name is a parameter in the
        // select list, and the CAST gives that parameter marker a type, which Db2 needs there.
        // Example: with fromGroup main and newGroup feature, each row (main, C) gains a row
        // (feature, C).
        update("INSERT INTO DBB_COLLECTION (GROUP_NAME, NAME) SELECT CAST(? AS VARCHAR(256)), NAME FROM DBB_COLLECTION"
                + " WHERE GROUP_NAME = ?", newGroup, fromGroup);
        // Copies every logical file of every collection of the source group with its language and
        // flags unchanged.
        update("INSERT INTO DBB_LOGICAL_FILE (GROUP_NAME, COLLECTION_NAME, FILE, LNAME, LANGUAGE, IS_CICS, IS_SQL,"
                + " IS_DLI, IS_MQ) SELECT CAST(? AS VARCHAR(256)), COLLECTION_NAME, FILE, LNAME, LANGUAGE, IS_CICS,"
                + " IS_SQL, IS_DLI, IS_MQ FROM DBB_LOGICAL_FILE WHERE GROUP_NAME = ?", newGroup, fromGroup);
        // SEQ is copied as is, so each file keeps the order of its dependencies.
        update("INSERT INTO DBB_LOGICAL_DEPENDENCY (GROUP_NAME, COLLECTION_NAME, FILE, SEQ, LNAME, LIBRARY, CATEGORY)"
                + " SELECT CAST(? AS VARCHAR(256)), COLLECTION_NAME, FILE, SEQ, LNAME, LIBRARY, CATEGORY"
                + " FROM DBB_LOGICAL_DEPENDENCY WHERE GROUP_NAME = ?", newGroup, fromGroup);
        // The (2, 0) pair picks the result that MetadataStore describes as the last complete and
        // clean one; null when the source has none.
        Db2BuildResult last = (Db2BuildResult) new Db2BuildGroup(this, fromGroup).getLastBuildResult(2, 0);
        if (last != null) {
            // The copy gets a new id from createBuildResult, so its state and status are set to
            // those of the source result afterwards.
            Db2BuildResult copy = (Db2BuildResult) group.createBuildResult(last.getLabel());
            update("UPDATE DBB_BUILD_RESULT SET STATE = 2, STATUS = 0 WHERE ID = ?", copy.getId());
            // The BIGINT cast types the parameter for the new result id; ORDER BY ID inserts the
            // properties in the order the source rows were stored.
            update("INSERT INTO DBB_BUILD_RESULT_PROPERTY (RESULT_ID, NAME, PROPERTY_VALUE) SELECT CAST(? AS BIGINT),"
                    + " NAME, PROPERTY_VALUE FROM DBB_BUILD_RESULT_PROPERTY WHERE RESULT_ID = ? ORDER BY ID",
                    copy.getId(), last.getId());
        }
        return group;
    }

    /**
     * Runs an INSERT, UPDATE or DELETE with the values as parameters.
     */
    int update(String sql, Object... values) throws BuildException {
        // try-with-resources closes the statement after it runs; the returned count is the number
        // of rows changed.
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate();
        }
        catch (SQLException error) {
            throw new BuildException(Messages.getMessage("MetadataStore_DATABASE_ERROR", error.getMessage()), error);
        }
    }

    /**
     * Runs a query with the values as parameters and reads each row.
     */
    <T> List<T> query(String sql, RowReader<T> reader, Object... values) throws BuildException {
        // The statement and the result set are closed in reverse order. The list keeps the
        // database's row order and is empty when nothing matches.
        try (PreparedStatement statement = prepare(sql, values); ResultSet rows = statement.executeQuery()) {
            List<T> found = new ArrayList<>();
            while (rows.next()) {
                found.add(reader.read(rows));
            }
            return found;
        }
        catch (SQLException error) {
            throw new BuildException(Messages.getMessage("MetadataStore_DATABASE_ERROR", error.getMessage()), error);
        }
    }

    /**
     * Binds values 1-based, so values[0] fills the first ?; the caller owns the returned statement
     * and must close it, as update and query do.
     */
    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        logger.trace("SQL: {}", sql);
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                // setObject gets no type from a null, so every null is sent as VARCHAR whatever
                // the column type.
                statement.setNull(i + 1, Types.VARCHAR);
            }
            else {
                statement.setObject(i + 1, values[i]);
            }
        }
        return statement;
    }

    /**
     * Runs the work in one transaction, so a batch of changes is written whole or not at all.
     */
    void inTransaction(Work work) throws BuildException {
        try {
            // With auto-commit off, every update and query made on the connection inside work
            // belongs to one transaction.
            connection.setAutoCommit(false);
            try {
                work.run();
                connection.commit();
            }
            catch (BuildException | RuntimeException error) {
                // Any BuildException or RuntimeException undoes the whole batch and is rethrown
                // unchanged.
                connection.rollback();
                throw error;
            }
            finally {
                // Runs after either commit or rollback, so statements made outside inTransaction
                // commit one by one again.
                connection.setAutoCommit(true);
            }
        }
        catch (SQLException error) {
            // Covers failures of setAutoCommit, commit and rollback themselves.
            throw new BuildException(Messages.getMessage("MetadataStore_DATABASE_ERROR", error.getMessage()), error);
        }
    }

    /**
     * Changes run in one transaction.
     */
    interface Work {
        /**
         * A BuildException thrown here makes inTransaction roll back and rethrow it.
         */
        void run() throws BuildException;
    }

    void close() {
        try {
            connection.close();
        }
        catch (SQLException error) {
            // Only logged at debug level, so a failed close never stops the caller, such as
            // MetadataStoreFactory.reset.
            logger.debug("Closing the metadata database connection failed", error);
        }
    }
}
