/*
 * Registers a DependencyScanner per file extension with a language hint, plus a ZUnitConfigScanner
 * for bzucfg. It then writes one small source per language into a temporary workspace and scans
 * each through SearchPathDependencyResolver.getLogicalFile. Each scan is checked for its logical
 * dependencies, written as "name library category" strings, and for its CICS, SQL, DLI and MQ
 * flags. The registry is static, so it is reset after each test.
 */
package com.ibm.dbb.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.dbb.build.BuildException;

class DependencyScannerTest {

    @TempDir
    Path workspace;

    @AfterEach
    void reset() {
        DependencyScannerRegistry.reset();
    }

    @Test
    void scansEachLanguageIntoLogicalDependenciesAndFlags() throws Exception {
        // The extension is registered as ".CBL", with a dot and in upper case, yet epsmort.cbl is
        // still scanned with the COB hint, as the language check below shows.
        register(".CBL", "COB");
        register("pli", "PLI");
        register("asm", "ASM");
        register("c", "C");
        register("rexx", "REXX");
        register("ezt", "EASY");
        DependencyScannerRegistry.addScanner("bzucfg", new ZUnitConfigScanner());
        // Files matching this glob are excluded: they still get a logical file, but their text is
        // not scanned for dependencies.
        DependencyScannerRegistry.addExcludeListPattern("**.yaml");

        // COBOL: the comment line, the trailing COPY SEQ, SQLCA and the CALL through a data name
        // give no dependency. COPY OF names a library, and an SQL INCLUDE may span two lines.
        LogicalFile cobol = scan("app/cobol/epsmort.cbl",
                "       IDENTIFICATION DIVISION.\n"
                + "      * COPY NOTME.\n"
                + "       WORKING-STORAGE SECTION.\n"
                + "           COPY EPSMTCOM.                                               COPY SEQ\n"
                + "           COPY EPSNBRPM OF MYLIB.\n"
                + "           EXEC SQL INCLUDE SQLCA END-EXEC.\n"
                + "           EXEC SQL INCLUDE\n"
                + "                EMPTBL END-EXEC.\n"
                + "       PROCEDURE DIVISION.\n"
                + "           EXEC CICS RETURN END-EXEC.\n"
                + "           CALL 'EPSCMORT' USING X.\n"
                + "           CALL 'CBLTDLI' USING Y.\n"
                + "           CALL WS-DYNAMIC USING X.\n");
        assertEquals("EPSMORT", cobol.getLname());
        assertEquals("COB", cobol.getLanguage());
        assertDependencies(cobol, "EPSMTCOM SYSLIB COPY", "EPSNBRPM MYLIB COPY", "EMPTBL SYSLIB SQL INCLUDE",
                "EPSCMORT SYSLIB CALL");
        // CBLTDLI sets the DLI flag instead of becoming a CALL dependency, and EXEC CICS sets
        // CICS.
        assertFlags(cobol, true, true, true, false);

        // PL/I: the commented %INCLUDE is skipped, and one %INCLUDE lists two members, one with a
        // library. SQLCA gives nothing, PLITDLI sets DLI, and CALL INNER gives no dependency while
        // SUBPGM does.
        LogicalFile pli = scan("app/pli/plipgm.pli",
                " PLIPGM: PROC OPTIONS(MAIN);\n /* %INCLUDE NOTME; */\n %INCLUDE PLICOPY, MYLIB(PLIDCL);\n"
                + " DCL SUBPGM ENTRY EXTERNAL;\n DCL PLITDLI ENTRY;\n EXEC SQL INCLUDE SQLCA;\n"
                + " CALL SUBPGM(X);\n CALL PLITDLI(A);\n CALL INNER;\n END;\n");
        assertDependencies(pli, "PLICOPY SYSLIB INCLUDE", "PLIDCL MYLIB INCLUDE", "SUBPGM SYSLIB CALL");
        assertFlags(pli, false, true, true, false);

        // Assembler: starred comment lines are skipped. CALL of a name and a V-type constant both
        // give CALL dependencies, CALL (15) gives none, and MQPUT sets MQ rather than becoming a
        // dependency.
        LogicalFile asm = scan("app/asm/asmpgm.asm",
                "*        COPY NOTME\nASMPGM   CSECT\n         COPY ASMCOPY\n         CALL SUBASM,(A,B)\n"
                + "         CALL (15)\n         CALL MQPUT,(H,M)\n         EXEC CICS RETURN\n"
                + "ADDR     DC   V(VSUB)\n         END\n");
        assertDependencies(asm, "ASMCOPY SYSLIB COPY", "SUBASM SYSLIB CALL", "VSUB SYSLIB CALL");
        assertFlags(asm, true, false, false, true);

        LogicalFile c = scan("app/c/cpgm.c",
                "#include <stdio.h>\n#include \"inc/cdefs.h\"\n/* #include \"notme.h\" */\n"
                + "#pragma linkage(CSUB, OS)\nint main() { EXEC SQL INCLUDE CTBL; MQOPEN(h); return 0; }\n");
        assertDependencies(c, "STDIO SYSLIB INCLUDE", "CDEFS SYSLIB INCLUDE", "CTBL SYSLIB SQL INCLUDE",
                "CSUB SYSLIB CALL");
        assertFlags(c, false, true, false, true);

        // REXX: CALL HELPER, whose label is in the file, CALL OUTTRAP and the CALL inside the
        // quoted SAY give nothing. The external call lands in SYSEXEC, and ADDRESS DSNREXX sets
        // SQL.
        LogicalFile rexx = scan("app/rexx/myexec.rexx",
                "/* REXX */\nADDRESS DSNREXX \"CONNECT DB2\"\nCALL HELPER\nCALL OTHEREX 'arg'\n"
                + "CALL OUTTRAP 'L.'\nSAY 'CALL NOTME'\nEXIT\nHELPER: RETURN\n");
        assertDependencies(rexx, "OTHEREX SYSEXEC CALL");
        assertFlags(rexx, false, true, false, false);

        // Easytrieve: the starred line is a comment, %EZMAC is a macro in PANDD, and CALL gives a
        // SYSLIB CALL.
        LogicalFile easy = scan("app/ezt/ezpgm.ezt",
                "* %NOTME\n%EZMAC\nFILE INFILE\nJOB INPUT INFILE\n  CALL EZSUB\n");
        assertDependencies(easy, "EZMAC PANDD MACRO", "EZSUB SYSLIB CALL");

        // The playback's module name becomes the single dependency, TPROG from TPROG.rec in
        // SYSPLAY; the testCase gives none.
        LogicalFile unitTest = scan("app/tests/tprog.bzucfg",
                "<?xml version=\"1.0\"?>\n<runner:RunnerConfiguration xmlns:runner=\"http://example.org/runner\">\n"
                + "  <runner:testCase moduleName=\"TPROG\"/>\n  <runner:playback moduleName=\"TPROG.rec\"/>\n"
                + "</runner:RunnerConfiguration>\n");
        assertDependencies(unitTest, "TPROG SYSPLAY PLAYBACK");

        // an unregistered extension gets the default scanner, which takes the language from the extension;
        // an excluded file is not read
        LogicalFile copybook = scan("app/copy/book.cpy", "           EXEC CICS LINK END-EXEC.\n");
        assertEquals("COB", copybook.getLanguage());
        assertTrue(copybook.isCICS());
        LogicalFile excluded = scan("app/conf.yaml", "           COPY NOTME.\n");
        // With no expected names, this asserts an empty list, so the excluded file's COPY NOTME
        // was never read.
        assertDependencies(excluded);
    }

    /**
     * Each extension gets its own scanner instance, differing only in its language hint.
     */
    private void register(String extension, String hint) {
        DependencyScanner scanner = new DependencyScanner();
        scanner.setLanguageHint(hint);
        DependencyScannerRegistry.addScanner(extension, scanner);
    }

    /**
     * Writes the text at the workspace-relative path, creating folders as needed, and scans it;
     * the logical file keeps the relative path exactly as given.
     */
    private LogicalFile scan(String file, String text) throws IOException, BuildException {
        Path path = workspace.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
        LogicalFile logicalFile = SearchPathDependencyResolver.getLogicalFile(file, workspace.toString());
        assertEquals(file, logicalFile.getFile());
        return logicalFile;
    }

    /**
     * Comparing as a set ignores order, and the extra count check still catches a duplicated
     * dependency.
     */
    private static void assertDependencies(LogicalFile logicalFile, String... expected) {
        Set<String> actual = new HashSet<>();
        List<LogicalDependency> dependencies = logicalFile.getLogicalDependencies();
        for (LogicalDependency dependency : dependencies) {
            actual.add(dependency.getLname() + " " + dependency.getLibrary() + " " + dependency.getCategory());
        }
        assertEquals(Set.of(expected), actual, logicalFile.getFile());
        assertEquals(expected.length, dependencies.size(), logicalFile.getFile());
    }

    /**
     * All four flags are compared in one list, so a failure shows every flag at once, labelled
     * with the file.
     */
    private static void assertFlags(LogicalFile logicalFile, boolean cics, boolean sql, boolean dli, boolean mq) {
        assertEquals(List.of(cics, sql, dli, mq),
                List.of(logicalFile.isCICS(), logicalFile.isSQL(), logicalFile.isDLI(), logicalFile.isMQ()),
                logicalFile.getFile());
    }
}
