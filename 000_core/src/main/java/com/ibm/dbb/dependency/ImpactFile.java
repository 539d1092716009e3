/*
 * Pairs a logical file with the name of the collection it was found in, and treats two pairs as
 * equal when their file paths and collections match, so a set of them keeps one entry per path per
 * collection.
 */
package com.ibm.dbb.dependency;

import java.util.Objects;

/**
 * A logical file found to be impacted by a change, and the collection it was found in.
 */
public class ImpactFile {

    private final LogicalFile logicalFile;
    private final String collection;

    public ImpactFile(LogicalFile logicalFile, String collection) {
        this.logicalFile = logicalFile;
        this.collection = collection;
    }

    public LogicalFile getLogicalFile() {
        return logicalFile;
    }

    /**
     * Reads the path from the wrapped logical file, so a null logical file makes this method,
     * equals, hashCode and toString throw NullPointerException.
     */
    public String getFile() {
        return logicalFile.getFile();
    }

    public String getCollection() {
        return collection;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImpactFile)) {
            return false;
        }
        ImpactFile other = (ImpactFile) obj;
        return Objects.equals(getFile(), other.getFile()) && Objects.equals(collection, other.collection);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFile(), collection);
    }

    @Override
    public String toString() {
        return "{file:" + getFile() + ", collection:" + collection + "}";
    }
}
