package com.ibm.dbb.dependency;

/**
 * A logical dependency with the file that it resolved to: the root folder of the search path clause that found
 * it and the file's path relative to that folder.
 */
public class PhysicalDependency extends LogicalDependency {

    private String sourceDir;
    private String file;
    private boolean resolved;
    private boolean excluded;

    /**
     * @param dependency the logical dependency that was resolved
     * @param dataset the data set it was found in, or null for a file
     * @param sourceDir the root folder the file was found under
     * @param file the file's path relative to sourceDir
     */
    public PhysicalDependency(LogicalDependency dependency, String dataset, String sourceDir, String file) {
        super(dependency.getLname(), dependency.getLibrary(), dependency.getCategory());
        this.sourceDir = sourceDir;
        this.file = file;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public String getFile() {
        return file;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    @Override
    public String toString() {
        return "{lname:" + getLname() + ", library:" + getLibrary() + ", category:" + getCategory() + ", sourceDir:"
                + sourceDir + ", file:" + file + ", resolved:" + resolved + ", excluded:" + excluded + "}";
    }
}
