package com.ibm.dbb.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ibm.dbb.build.internal.Messages;

/**
 * Reads a git working tree through the git command line: the current branch, commit and origin URL, and the files
 * changed between two commits. A folder that is not in a git working tree (or a machine without git) has no
 * branch, commit or URL: those come back null.
 */
public class GitUtilities {

    private static final Logger logger = LoggerFactory.getLogger(GitUtilities.class);

    private GitUtilities() {}

    /**
     * Returns the branch checked out in dir. On a detached HEAD it returns a branch that contains the current
     * commit, mainBranch when that is one of them; null when there is none or dir is not a git working tree.
     */
    public static String getCurrentGitBranch(File dir, String mainBranch) throws IOException {
        String branch = git(dir, false, "rev-parse", "--abbrev-ref", "HEAD");
        if (branch == null || !branch.equals("HEAD")) {
            return branch;
        }
        String refs = git(dir, false, "branch", "--all", "--contains", "HEAD", "--format=%(refname)");
        List<String> branches = new ArrayList<>();
        for (String ref : refs == null ? new String[0] : refs.split("\n")) {
            // refs/heads/<branch> and refs/remotes/<remote>/<branch>
            if (ref.startsWith("refs/heads/")) {
                branches.add(ref.substring("refs/heads/".length()));
            } else if (ref.startsWith("refs/remotes/") && !ref.endsWith("/HEAD")) {
                String remoteBranch = ref.substring("refs/remotes/".length());
                branches.add(remoteBranch.substring(remoteBranch.indexOf('/') + 1));
            }
        }
        if (branches.contains(mainBranch)) {
            return mainBranch;
        }
        return branches.isEmpty() ? null : branches.get(0);
    }

    /**
     * Returns the full hash of the commit checked out in dir, or null.
     */
    public static String getCurrentGitHash(File dir) throws IOException {
        return git(dir, false, "rev-parse", "HEAD");
    }

    /**
     * Returns the full hash of the commit checked out in dir, or null.
     */
    public static String getCurrentGitHash(String dir) throws IOException {
        return getCurrentGitHash(new File(dir));
    }

    /**
     * Returns the URL of the remote named origin, or null.
     */
    public static String getOriginURL(File dir) throws IOException {
        return git(dir, false, "config", "--get", "remote.origin.url");
    }

    /**
     * Returns the files changed between two commits, limited to dir and relative to it. Added, modified, copied
     * and retyped files are changed; a renamed file's old path is renamed and its new path changed.
     *
     * @throws IOException if git fails, e.g. on an unknown commit
     */
    public static ChangeSet getChangedFiles(String dir, String baselineRef, String currentHash) throws IOException {
        String diff = git(new File(dir), true, "diff", "--name-status", "-z", "-M", "--relative", baselineRef,
                currentHash);
        ChangeSet changeSet = new ChangeSet();
        List<String> fields = Arrays.asList(diff.split("\0"));
        for (int i = 0; i + 1 < fields.size(); i += 2) {
            char status = fields.get(i).charAt(0);
            String path = fields.get(i + 1);
            if (status == 'D') {
                changeSet.deletedFiles.add(path);
            } else if (status == 'R' || status == 'C') {
                if (status == 'R') {
                    changeSet.renamedFiles.add(path);
                }
                changeSet.changedFiles.add(fields.get(i + 2));
                i++;
            } else {
                changeSet.changedFiles.add(path);
            }
        }
        return changeSet;
    }

    /*
     * Runs git in dir and returns its trimmed output, or null when it is empty. When git fails (or cannot start) an
     * IOException is thrown if check is set, else null is returned.
     */
    private static String git(File dir, boolean check, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add("git");
        command.addAll(Arrays.asList(args));
        if (!check && !dir.isDirectory()) {
            return null;
        }
        Process process;
        try {
            process = new ProcessBuilder(command).directory(dir).start();
        } catch (IOException error) {
            if (check) {
                throw error;
            }
            logger.debug("git could not be run in {}: {}", dir, error.getMessage());
            return null;
        }
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        int rc;
        try {
            rc = process.waitFor();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException(error);
        }
        if (rc != 0) {
            String args0 = String.join(" ", args);
            if (check) {
                throw new IOException(Messages.getMessage("GitUtilities_COMMAND_FAILED", args0, dir, rc, errors));
            }
            logger.debug("git {} in {} ended with {}: {}", args0, dir, rc, errors);
            return null;
        }
        output = output.trim();
        return output.isEmpty() && !check ? null : output;
    }

    /**
     * The files changed, deleted and renamed between two commits, as paths relative to the folder asked about.
     */
    public static class ChangeSet {

        private final List<String> changedFiles = new ArrayList<>();
        private final List<String> deletedFiles = new ArrayList<>();
        private final List<String> renamedFiles = new ArrayList<>();

        public Collection<String> getChangedFiles() {
            return changedFiles;
        }

        public Collection<String> getDeletedFiles() {
            return deletedFiles;
        }

        public Collection<String> getRenamedFiles() {
            return renamedFiles;
        }

        @Override
        public String toString() {
            return "{changed:" + changedFiles + ", deleted:" + deletedFiles + ", renamed:" + renamedFiles + "}";
        }
    }
}
