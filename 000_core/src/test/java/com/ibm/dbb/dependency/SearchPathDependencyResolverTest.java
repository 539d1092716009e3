/*
 * Tests how a program's logical dependencies resolve to files along a search path, the subsystem
 * flags gathered from included files, and the logical file cache used for user builds. It also
 * tests the errors for malformed search paths and missing files. The scanner registry and the
 * cache are static, so both are reset after each test.
 */
package com.ibm.dbb.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.internal.IDELogicalFile;
import com.ibm.dbb.dependency.internal.LogicalFileCache;

class SearchPathDependencyResolverTest {

    @TempDir
    Path workspace;

    @AfterEach
    void reset() {
        DependencyScannerRegistry.reset();
        LogicalFileCache.reset();
    }

    @Test
    void resolvesDependenciesAndSubsystemsAlongConcatenatedClauses() throws Exception {
        // BOOK1 appears both as a COPY and as a CALL, so the category filter decides which of the
        // two resolves.
        write("app/cobol/prog.cbl", "           COPY BOOK1.\n           COPY BOOK2.\n           COPY MISSING.\n"
                + "           CALL 'BOOK1'.\n");
        write("app/copy/book1.cpy", "           EXEC CICS RETURN END-EXEC.\n           COPY BOOK3.\n");
        write("app/copy/nested/book3.cpy", "           EXEC SQL COMMIT END-EXEC.\n");
        write("other/copy/book2.cpy", "           CALL 'MQPUT'.\n");
        DependencyScannerRegistry.addExcludeListPattern("other/**");
        String ws = workspace.toString();
        // Two concatenated clauses: the first is limited to SYSLIB COPY, with an absolute root and
        // a path glob; the second has a root relative to the workspace and no filter.
        SearchPathDependencyResolver resolver = new SearchPathDependencyResolver(
                "search:[SYSLIB:COPY]" + ws + "/?path=app/copy/**.cpy" + "search:other?path=**.cpy");

        // Results follow the order of the statements in the source: BOOK1, BOOK2, MISSING, then
        // the CALL.
        List<PhysicalDependency> dependencies = resolver.resolveDependencies("app/cobol/prog.cbl", ws);
        assertEquals(4, dependencies.size());
        PhysicalDependency book1 = dependencies.get(0);
        assertTrue(book1.isResolved());
        // A resolved file is reported as the clause root plus a path relative to that root.
        assertEquals(ws, book1.getSourceDir());
        assertEquals("app/copy/book1.cpy", book1.getFile());
        // found by the second clause, whose root is relative to the workspace, and excluded
        PhysicalDependency book2 = dependencies.get(1);
        assertEquals(workspace.resolve("other").toString(), book2.getSourceDir());
        assertEquals("copy/book2.cpy", book2.getFile());
        assertTrue(book2.isResolved() && book2.isExcluded());
        // MISSING matches no file in either clause, so it stays unresolved.
        assertFalse(dependencies.get(2).isResolved());
        // the CALL of BOOK1 is kept out of the first clause by its category filter
        assertEquals("CALL", dependencies.get(3).getCategory());
        assertFalse(dependencies.get(3).isResolved());

        // CICS from book1, SQL from book3 which book1 includes; the excluded book2 is not read
        LogicalFile program = resolver.resolveSubsystems("app/cobol/prog.cbl", ws);
        assertTrue(program.isCICS() && program.isSQL());
        assertFalse(program.isMQ());

        // a user build's logical file comes from the cache, not from a scan
        IDELogicalFile ideFile = new IDELogicalFile("PROG", "app/cobol/prog.cbl", "UBDF", false, false, false, true);
        LogicalFileCache.add(ws, ideFile);
        assertSame(ideFile, SearchPathDependencyResolver.getLogicalFile("app/cobol/prog.cbl", ws));
        assertSame(ideFile, resolver.resolveSubsystems("app/cobol/prog.cbl", ws));
    }

    @Test
    void rejectsBadSearchPathsAndMissingFiles() {
        // An unclosed library and category bracket is rejected, and so is a clause with no root
        // between the bracket and ?path.
        assertThrows(BuildException.class, () -> new SearchPathDependencyResolver("search:[SYSLIB:COPY/ws?path=**"));
        assertThrows(BuildException.class, () -> new SearchPathDependencyResolver("search:[SYSLIB:COPY]?path=**"));
        // A file that is absent from the workspace fails to scan and leaves nothing in the cache.
        assertThrows(BuildException.class,
                () -> SearchPathDependencyResolver.getLogicalFile("app/none.cbl", workspace.toString()));
        assertNull(LogicalFileCache.get(workspace.toString(), "app/none.cbl"));
    }

    /**
     * Writes a workspace file, creating its folders first.
     */
    private void write(String file, String text) throws IOException {
        Path path = workspace.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }
}
