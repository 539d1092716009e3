package com.ibm.dbb.metadata;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.repository.internal.PasswordUtil;

/**
 * Creates the metadata store of a build and keeps it as the current one, for code that only knows a build group
 * by name (e.g. the impact finder).
 */
public class MetadataStoreFactory {

    /** Key of the JDBC URL in the properties given to the Db2 store; every other key is a JDBC property. */
    public static final String URL = "url";

    private static MetadataStore metadataStore;

    private MetadataStoreFactory() {}

    /**
     * Creates a store kept in files under <code>location</code>, or under <code>~/.dbb/metadata</code> when it is
     * null.
     */
    public static MetadataStore createFileMetadataStore(String location) throws BuildException {
        if (location == null) {
            location = new File(System.getProperty("user.home"), ".dbb/metadata").getPath();
        }
        return setMetadataStore(new FileMetadataStore(new File(location)));
    }

    /**
     * Creates a store in the Db2 database of the JDBC URL.
     *
     * @param password the password encrypted, as by the password utility
     */
    public static MetadataStore createDb2MetadataStore(String url, String id, String password) throws BuildException {
        return createDb2MetadataStore(url, id, decrypt(password), new Properties());
    }

    /**
     * Creates a store in the Db2 database of the JDBC URL, signing in with the password kept in the file.
     */
    public static MetadataStore createDb2MetadataStore(String url, String id, File passwordFile) throws BuildException {
        return createDb2MetadataStore(url, id, decrypt(passwordFile), new Properties());
    }

    /**
     * Creates a store in the Db2 database of the <code>url</code> property; the other properties are passed to
     * the JDBC driver.
     *
     * @param password the password encrypted, as by the password utility
     */
    public static MetadataStore createDb2MetadataStore(String id, String password, Properties db2Properties)
            throws BuildException {
        return createDb2MetadataStore(db2Properties.getProperty(URL), id, decrypt(password), db2Properties);
    }

    /**
     * Creates a store in the Db2 database of the <code>url</code> property, signing in with the password kept in
     * the file; the other properties are passed to the JDBC driver.
     */
    public static MetadataStore createDb2MetadataStore(String id, File passwordFile, Properties db2Properties)
            throws BuildException {
        return createDb2MetadataStore(db2Properties.getProperty(URL), id, decrypt(passwordFile), db2Properties);
    }

    /**
     * Returns the store created last, or null.
     */
    public static MetadataStore getMetadataStore() {
        return metadataStore;
    }

    /**
     * Forgets the current store, closing its database connection if it has one.
     */
    public static void reset() {
        if (metadataStore instanceof Db2MetadataStore) {
            ((Db2MetadataStore) metadataStore).close();
        }
        metadataStore = null;
    }

    private static MetadataStore createDb2MetadataStore(String url, String id, String password, Properties db2Properties)
            throws BuildException {
        if (url == null) {
            throw new BuildException(Messages.getMessage("INVALID_NULL_PARAMETER", URL));
        }
        Properties connectionProperties = new Properties();
        connectionProperties.putAll(db2Properties);
        connectionProperties.remove(URL);
        if (id != null) {
            connectionProperties.setProperty("user", id);
        }
        connectionProperties.setProperty("password", password);
        return setMetadataStore(new Db2MetadataStore(url, connectionProperties));
    }

    private static MetadataStore setMetadataStore(MetadataStore store) {
        reset();
        metadataStore = store;
        return store;
    }

    private static String decrypt(String password) {
        return new PasswordUtil().decryptPassword(password);
    }

    private static String decrypt(File passwordFile) throws BuildException {
        try {
            return new PasswordUtil().decryptPassword(passwordFile);
        }
        catch (IOException error) {
            throw new BuildException(Messages.getMessage("MetadataStore_PASSWORD_FILE_ERROR", passwordFile, error.getMessage()), error);
        }
    }
}
