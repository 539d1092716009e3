/*
 * Checks impact finding through a search path. A program and a copybook are stored as logical
 * files in a file metadata store. A finder is then built from a two-entry search path. It must
 * report the program only when the changed copybook is the one that the path resolves first. The
 * factory keeps the store as process-wide state, so the state is reset after the test.
 */
package com.ibm.dbb.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.metadata.MetadataStoreFactory;

public class SearchPathImpactFinderTest {

    @TempDir
    Path workspace;

    @AfterEach
    void reset() {
        // The factory holds the last created store, so resetting it keeps this test's build group
        // out of the next test.
        MetadataStoreFactory.reset();
    }

    /**
     * A changed copybook impacts the program that copies it, but only when the search path resolves the copy to
     * that copybook and not to one of the same name found first.
     */
    @Test
    void findsProgramOfChangedCopybook() throws Exception {
        write("app/cobol/prog.cbl", "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. PROG.\n       COPY COPY1.\n");
        write("app/copy/copy1.cpy", "       01 A PIC X.\n");
        // A copybook of the same name in a second folder; lib/copy is searched after app/copy, so
        // this file loses the copy resolution.
        write("lib/copy/copy1.cpy", "       01 B PIC X.\n");
        String ws = workspace.toString();
        BuildGroup group = MetadataStoreFactory.createFileMetadataStore(workspace.resolve("store").toString())
                .createBuildGroup("app-main");
        group.createCollection("sources").addLogicalFiles(List.of(
                SearchPathDependencyResolver.getLogicalFile("app/cobol/prog.cbl", ws),
                SearchPathDependencyResolver.getLogicalFile("app/copy/copy1.cpy", ws)));

        // Two search entries are concatenated, each starting with search:. The app/copy entry
        // comes first, and that sets the resolution order.
        SearchPathImpactFinder finder = new SearchPathImpactFinder("search:" + ws + "/?path=app/copy/*.cpy"
                + "search:" + ws + "/?path=lib/copy/*.cpy", "app-main", List.of("sources", "outputs"));
        Set<ImpactFile> impacts = finder.findImpactedFiles("app/copy/copy1.cpy", ws);
        assertEquals(Set.of("app/cobol/prog.cbl"), Set.copyOf(impacts.stream().map(ImpactFile::getFile).toList()));
        // There is only one impact, so the set's first element is the program's record. It is
        // found in sources even though outputs is searched too.
        assertEquals("sources", impacts.iterator().next().getCollection());
        // The app copybook of the same name shadows the lib copybook, so changing the lib copybook
        // impacts nothing.
        assertTrue(finder.findImpactedFiles("lib/copy/copy1.cpy", ws).isEmpty());
    }

    private void write(String file, String text) throws Exception {
        Path path = workspace.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }
}
