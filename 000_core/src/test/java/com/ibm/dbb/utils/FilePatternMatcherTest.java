package com.ibm.dbb.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the glob and regex matching of FilePatternMatcher and its equality by ordered pattern
 * list. It also checks how FileSearchUtils expands a path, with or without a glob, into a sorted
 * list of files.
 */
class FilePatternMatcherTest {

    @Test
    void matchesGlobsAndRegexesAndIsEqualByPatternList() {
        // A regex: prefix switches one entry from glob to regular expression; a path matches when
        // any entry matches.
        FilePatternMatcher matcher = new FilePatternMatcher(List.of("**.cbl", "app/copy/*.cpy", "regex:.*\\.asm"));
        assertTrue(matcher.matches("app/cobol/a.cbl"));
        // The ** glob also matches a file with no directory part.
        assertTrue(matcher.matches("a.cbl"));
        assertTrue(matcher.matches("app/copy/b.cpy"));
        assertFalse(matcher.matches("app/copy/sub/b.cpy"));
        assertTrue(matcher.matches("x/y.asm"));

        // redefining the same patterns replaces the value of a map keyed by matchers
        Map<FilePatternMatcher, String> values = new LinkedHashMap<>();
        // Equal pattern lists give equal matchers with equal hashes, so the second put replaces
        // the value under the first key.
        values.put(new FilePatternMatcher(List.of("**.cbl", "**.cpy")), "first");
        values.put(new FilePatternMatcher(List.of("**.cbl", "**.cpy")), "second");
        assertEquals(1, values.size());
        assertEquals("second", values.values().iterator().next());
        // Pattern order counts in equality, so the swapped list is a different key.
        assertNotEquals(new FilePatternMatcher(List.of("**.cpy", "**.cbl")), values.keySet().iterator().next());
    }

    @Test
    void findsFilesByPathOrGlobInSortedOrder(@TempDir Path dir) throws Exception {
        for (String file : List.of("conf/b.yaml", "conf/a.yaml", "conf/sub/c.yaml", "conf/d.txt")) {
            Files.createDirectories(dir.resolve(file).getParent());
            Files.writeString(dir.resolve(file), "x");
        }
        // Results come back sorted by path, and the single * keeps conf/sub out.
        assertEquals(List.of(dir.resolve("conf/a.yaml"), dir.resolve("conf/b.yaml")),
                FileSearchUtils.getFilesFromPath(dir + "/conf/*.yaml"));
        // The ** glob descends into subfolders: a, b and sub/c match, and d.txt does not.
        assertEquals(3, FileSearchUtils.getFilesFromPath(dir + "/conf/**.yaml").size());
        // A plain path returns that one file; a missing file gives an empty list rather than an
        // error.
        assertEquals(List.of(dir.resolve("conf/d.txt")), FileSearchUtils.getFilesFromPath(dir + "/conf/d.txt"));
        assertTrue(FileSearchUtils.getFilesFromPath(dir + "/conf/none.yaml").isEmpty());
    }
}
