package com.ibm.dbb.utils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Finds files by path or by glob.
 */
public class FileSearchUtils {

    private FileSearchUtils() {}

    /**
     * Returns the files a path names: the file itself when the path has no glob characters, else every regular file
     * whose path matches the glob (e.g. "/conf/includes/*.yaml"), in sorted order. Nothing found gives an empty
     * list.
     */
    public static List<Path> getFilesFromPath(String pathOrGlob) throws IOException {
        int glob = indexOfGlob(pathOrGlob);
        if (glob < 0) {
            Path path = Paths.get(pathOrGlob);
            return Files.isRegularFile(path) ? Collections.singletonList(path) : new ArrayList<>();
        }
        // walk from the deepest folder before the first glob character
        int separator = pathOrGlob.lastIndexOf('/', glob);
        Path base = Paths.get(separator < 0 ? "." : pathOrGlob.substring(0, separator + 1));
        if (!Files.isDirectory(base)) {
            return new ArrayList<>();
        }
        PathMatcher matcher = FileSystems.getDefault()
                .getPathMatcher("glob:" + (separator < 0 ? "./" + pathOrGlob : pathOrGlob));
        try (Stream<Path> walk = Files.walk(base)) {
            return walk.filter(Files::isRegularFile).filter(matcher::matches).sorted().collect(Collectors.toList());
        }
    }

    private static int indexOfGlob(String path) {
        for (int i = 0; i < path.length(); i++) {
            if ("*?[{".indexOf(path.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
