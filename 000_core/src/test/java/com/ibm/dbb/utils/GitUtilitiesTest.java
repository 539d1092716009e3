package com.ibm.dbb.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds a real repository in a temp folder by running the git command, which must be on the path,
 * and makes two commits. It then checks what GitUtilities reports. Between the commits it reports
 * changed, deleted and renamed files relative to a subfolder. It also reports the current hash and
 * branch and the origin URL, and null outside a repository.
 */
class GitUtilitiesTest {

    @TempDir
    Path repo;

    @Test
    void reportsChangesBetweenTwoCommitsRelativeToTheFolder() throws Exception {
        // Setting -b main fixes the branch name, so the branch checks do not depend on git's
        // configured default.
        git("init", "-q", "-b", "main");
        write("app/a.cbl", "A");
        write("app/b.cbl", "B");
        // Content long enough for git to pair the move of c.cbl to d.cbl as a rename.
        write("app/c.cbl", "C is a file long enough to be seen as renamed\n");
        write("top.txt", "T");
        commit();
        String first = GitUtilities.getCurrentGitHash(repo.toFile());
        write("app/a.cbl", "A2");
        Files.delete(repo.resolve("app/b.cbl"));
        Files.move(repo.resolve("app/c.cbl"), repo.resolve("app/d.cbl"));
        write("app/e.cbl", "E");
        // top.txt lies outside app, so its change must not show up in the lists for app.
        write("top.txt", "T2");
        commit();
        String app = repo.resolve("app").toString();
        // The hash can be asked through a subfolder path string as well as through a File for the
        // root.
        String second = GitUtilities.getCurrentGitHash(app);

        GitUtilities.ChangeSet changes = GitUtilities.getChangedFiles(app, first, second);
        // Paths are relative to app. d.cbl, the rename target, counts as changed, while c.cbl is
        // reported as renamed and b.cbl as deleted.
        assertEquals(Set.of("a.cbl", "d.cbl", "e.cbl"), new TreeSet<>(changes.getChangedFiles()));
        assertEquals(List.of("b.cbl"), List.copyOf(changes.getDeletedFiles()));
        assertEquals(List.of("c.cbl"), List.copyOf(changes.getRenamedFiles()));
        // An unknown ref surfaces as IOException.
        assertThrows(IOException.class, () -> GitUtilities.getChangedFiles(app, "nosuchref", second));

        assertEquals("main", GitUtilities.getCurrentGitBranch(repo.toFile(), "main"));
        // With no remote added yet, the origin URL is null.
        assertNull(GitUtilities.getOriginURL(repo.toFile()));
        git("remote", "add", "origin", "https://example.org/app.git");
        // The origin is found from a subfolder as well.
        assertEquals("https://example.org/app.git", GitUtilities.getOriginURL(new File(app)));
        // on a detached HEAD the branch that contains the commit is taken
        git("checkout", "-q", "--detach", first);
        assertEquals("main", GitUtilities.getCurrentGitBranch(repo.toFile(), "main"));
    }

    @Test
    void folderOutsideGitHasNoBranchOrHash(@TempDir Path plain) throws Exception {
        // A folder outside any repository yields null rather than an exception.
        assertNull(GitUtilities.getCurrentGitHash(plain.toFile()));
        assertNull(GitUtilities.getCurrentGitBranch(plain.toFile(), "main"));
    }

    private void write(String file, String text) throws IOException {
        Files.createDirectories(repo.resolve(file).getParent());
        Files.writeString(repo.resolve(file), text);
    }

    private void commit() throws Exception {
        git("add", "-A");
        // The identity is passed for this one command, so the commit works without a configured
        // user.
        git("-c", "user.name=test", "-c", "user.email=test@localhost", "commit", "-q", "-m", "change");
    }

    private void git(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        // With inheritIO, git's output goes to the test output. A nonzero exit fails the
        // assertion, with the command line as the message.
        Process process = new ProcessBuilder(command).directory(repo.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }
}
