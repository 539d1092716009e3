package com.ibm.dbb.dependency;

/**
 * A scanner that does not read the file: the logical file it returns has only the logical name and the path.
 */
public class DummyScanner implements IDependencyScanner {

    @Override
    public LogicalFile scan(String file, String sourceDir) {
        return new LogicalFile(DependencyScanner.logicalName(file), file);
    }
}
