package com.ibm.dbb.dependency;

import com.ibm.dbb.build.internal.Utils;

/**
 * A scanner that does not read the file: the logical file it returns has only the logical name and the path.
 */
public class DummyScanner implements IDependencyScanner {

    @Override
    public LogicalFile scan(String file, String sourceDir) {
        return new LogicalFile(Utils.createLogicalName(file), file);
    }
}
