package com.ibm.dbb.dependency;

import java.util.Objects;

/**
 * A dependency of a source file as the scanner finds it: the logical name of what is included or called, the
 * library it is looked for in (e.g. SYSLIB) and its category (e.g. COPY, CALL).
 */
public class LogicalDependency {

    private String lname;
    private String library;
    private String category;

    public LogicalDependency(String lname, String library, String category) {
        this.lname = lname;
        this.library = library;
        this.category = category;
    }

    public String getLname() {
        return lname;
    }

    public String getLibrary() {
        return library;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LogicalDependency)) {
            return false;
        }
        LogicalDependency other = (LogicalDependency) obj;
        return Objects.equals(lname, other.lname) && Objects.equals(library, other.library)
                && Objects.equals(category, other.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lname, library, category);
    }

    @Override
    public String toString() {
        return "{lname:" + lname + ", library:" + library + ", category:" + category + "}";
    }
}
