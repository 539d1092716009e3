package com.ibm.dbb.build;

/**
 * Constants shared by the build commands.
 */
public class DBBConstants {

    private DBBConstants() {}

    /**
     * How a copy between a data set member and a file treats the data: TEXT converts between the file's and the
     * data set's encodings, BINARY copies the bytes unchanged.
     */
    public enum CopyMode {
        TEXT, BINARY
    }
}
