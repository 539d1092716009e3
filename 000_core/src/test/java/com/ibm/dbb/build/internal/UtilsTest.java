/*
 * Checks that a logical name is the upper-cased base name minus its last extension, with dots in
 * folders ignored, and that the extension follows the last dot or is empty.
 */
package com.ibm.dbb.build.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void logicalNameAndExtensionComeFromTheLastDotOfTheBaseName() {
        assertEquals("EPSMORT", Utils.createLogicalName("src/cobol/epsmort.cbl"));
        assertEquals("A.B", Utils.createLogicalName("a.b.cbl"));
        assertEquals("MAKEFILE", Utils.createLogicalName("dir.x/makefile"));
        assertEquals("cbl", Utils.getFileExtension("a.b.cbl"));
        assertEquals("", Utils.getFileExtension("makefile"));
    }
}
