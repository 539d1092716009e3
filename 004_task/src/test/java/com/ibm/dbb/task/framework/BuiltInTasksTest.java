/*
 * Runs the example build end to end through MetadataCLI's build command and checks what it leaves
 * on disk and prints: the sources collection, the load member, the logs folder's build list,
 * changed-file list and reports, and the status line. Before each test, copyExample makes a fresh
 * copy, turns the application folder into a git repository with one commit and points ZosHost at
 * dir/zos; clear undoes that property and resets static state. dbb() swaps user.dir and DBB_BUILD
 * around the call and keeps the captured output in out, which most assertions print on failure.
 * The impact test needs commit() between its two builds so git sees the changed copybook.
 */
package com.ibm.dbb.task.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dbb.EnvVars;
import com.ibm.dbb.StaticMemoryReset;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.metadata.MetadataStore;
import com.ibm.dbb.metadata.MetadataStoreFactory;
import com.ibm.dbb.metadata.cli.MetadataCLI;
import com.ibm.dbb.repository.internal.PasswordUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import standin.zos.ZosHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the README's example (example/) through {@code dbb build}, on a copy whose application folder is a git
 * repository, with the z/OS stand-in under the temp folder.
 */
public class BuiltInTasksTest {

    /**
     * JUnit makes a new folder for each test, holding build/, ws/hello and, once something is
     * built, zos/.
     */
    @TempDir
    Path dir;
    /**
     * app is ws/hello; logs is app/logs, where the tests find buildList.txt, changedFiles.txt and
     * the build reports.
     */
    Path app, logs;
    /**
     * Output captured by the last dbb call, used as the failure message of most assertions.
     */
    String out;

    @BeforeEach
    void copyExample() throws Exception {
        copy(Paths.get("example/build"), dir.resolve("build"));
        app = dir.resolve("ws/hello");
        logs = app.resolve("logs");
        copy(Paths.get("example/hello"), app);
        // The tests read metadata from ws/.metadata/hello-main, which matches the application
        // folder hello and the branch main set here.
        git("init", "-q", "-b", "main");
        // The initial commit is what the impact test's later commit is compared against.
        commit();
        // Makes ZosHost keep its datasets as files under dir/zos; the preview test relies on that
        // folder staying absent.
        System.setProperty(ZosHost.ROOT_PROPERTY, dir.resolve("zos").toString());
    }

    @AfterEach
    void clear() {
        // Cleared so the property does not carry over into later test classes.
        System.clearProperty(ZosHost.ROOT_PROPERTY);
        StaticMemoryReset.reset();
    }

    @Test
    void fullBuildScansEverythingBuildsTheProgramAndRunsTheUnitTest() throws IOException {
        assertEquals(0, dbb("full"), out);
        String sources = Files.readString(dir.resolve("ws/.metadata/hello-main/collections/sources.json"));
        assertTrue(sources.contains("hello/cobol/HELLO.cbl") && sources.contains("hello/copybook/GREET.cpy")
            && sources.contains("hello/testcfg/THELLO.bzucfg"), sources);
        // hlq() is the user name in upper case, so a user abc gives the member ABC.LOAD(HELLO).
        assertTrue(ZosHost.member(hlq() + ".LOAD", "HELLO").isFile(), out);
        assertTrue(Files.readString(logs.resolve("unittest-THELLO.jcl.log")).contains("BZUCFG=" + hlq() + ".BZU.BZUCFG(THELLO)"));
        // The copybook is in the sources collection but not in the build list; only the program
        // and its test configuration are built.
        assertEquals(List.of("hello/cobol/HELLO.cbl", "hello/testcfg/THELLO.bzucfg"), buildList());
        // An exact substring of the JSON, so it depends on the report's key order and on it
        // writing no spaces.
        assertTrue(Files.readString(logs.resolve("BuildReport.json")).contains("\"outputs\":[{\"dataset\":\"" + hlq()
            + ".LOAD(HELLO)\",\"deployType\":\"LOAD\"}]"), Files.readString(logs.resolve("BuildReport.json")));
        assertTrue(Files.isRegularFile(logs.resolve("BuildReport.html")));
        assertTrue(out.contains("> Build Status : CLEAN"), out);
    }

    @Test
    void ownGroovyAndJavaScannersScanTheirExtensions() throws IOException {
        Files.createDirectories(dir.resolve("build/groovy"));
        Files.writeString(dir.resolve("build/groovy/TxtScanner.groovy"), String.join("\n", "import com.ibm.dbb.dependency.*",
            "class TxtScanner implements IDependencyScanner {",
            "    LogicalFile scan(String file, String dir) { new LogicalFile('NOTES', file, 'TXT', false, false, false, false) }", "}"));
        Path yaml = dir.resolve("build/dbb-build.yaml");
        // The match includes the indentation and newline, so if the yaml layout changes the
        // replacement does nothing and the sources assertion fails; it adds a Groovy scanner for
        // .txt and a Java scanner class for .lst.
        Files.writeString(yaml, Files.readString(yaml).replace("            extensions: .bzucfg\n", String.join("\n",
            "            extensions: .bzucfg", "          - source: groovy/TxtScanner.groovy", "            extensions: .txt",
            "          - source: com.ibm.dbb.dependency.DummyScanner", "            extensions: .lst", "")));
        Files.writeString(app.resolve("notes.txt"), "notes\n");
        Files.writeString(app.resolve("names.lst"), "names\n");
        assertEquals(0, dbb("full"), out);
        String sources = Files.readString(dir.resolve("ws/.metadata/hello-main/collections/sources.json"));
        // NOTES is the name TxtScanner gives; names.lst in the collection shows the Java scanner
        // ran.
        assertTrue(sources.contains("\"NOTES\"") && sources.contains("hello/names.lst"), sources);
    }

    @Test
    void impactBuildRebuildsOnlyTheProgramUsingAChangedCopybook() throws Exception {
        assertEquals(0, dbb("full"), out);
        // The copybook has to change and be committed for the impact build to find it through git.
        Files.writeString(app.resolve("copybook/GREET.cpy"), "       01  GREETING PIC X(5) VALUE 'HI'.\n");
        commit();
        assertEquals(0, dbb("impact"), out);
        assertEquals(List.of("hello/cobol/HELLO.cbl"), buildList());
        assertEquals(List.of("hello/copybook/GREET.cpy"), Files.readAllLines(logs.resolve("changedFiles.txt")));
    }

    @Test
    void userBuildBuildsJustTheNamedFile() throws IOException {
        // The path is relative to the application folder, which dbb() makes user.dir.
        assertEquals(0, dbb("user", "cobol/HELLO.cbl"), out);
        assertEquals(List.of("hello/cobol/HELLO.cbl"), buildList());
        // A user build writes no metadata folder at all.
        assertFalse(Files.exists(dir.resolve("ws/.metadata")), out);
    }

    @Test
    void previewBuildsNothingAndDropsItsCollection() throws IOException {
        assertEquals(0, dbb("full", "--preview"), out);
        // Nothing reaches ZosHost in preview, so dir/zos is never made.
        assertFalse(Files.exists(dir.resolve("zos")), out);
        assertFalse(Files.exists(dir.resolve("ws/.metadata/hello-main/collections/preview.json")), out);
        assertTrue(out.contains("> Build Status : PREVIEW"), out);
    }

    @Test
    void db2StoreKeepsTheResultsInPostgreSQL() throws Exception {
        // Needs a running PostgreSQL; the URL comes from dbb.test.jdbcUrl and otherwise points at
        // a local database.
        String url = System.getProperty("dbb.test.jdbcUrl", "jdbc:postgresql://localhost:5432/dbb");
        // A group name unique to this run keeps earlier runs' results in the same database from
        // being picked up.
        String group = "hello-" + System.nanoTime();
        Files.writeString(dir.resolve("build/db2.yaml"), String.join("\n", "version: 1.0.1", "application:", "  tasks:",
            "    - task: MetadataInit", "      variables:", "        - name: type", "          value: db2",
            "        - name: db2Url", "          value: " + url, "        - name: buildGroup", "          value: " + group, ""));
        // The encrypted form goes both to --dbpw and to createDb2MetadataStore.
        String password = new PasswordUtil().encryptPassword("dbb");
        assertEquals(0, dbb("full", "--config", "db2.yaml", "--dbid", "dbb", "--dbpw", password), out);
        MetadataStore store = MetadataStoreFactory.createDb2MetadataStore(url, "dbb", password);
        BuildGroup buildGroup = store.getBuildGroup(group);
        BuildResult result = buildGroup.getLastBuildResult(2, 0);
        assertNotNull(result, out);
        assertEquals("full", result.getProperty("lifecycle"));
        // The GREET copybook dependency, as scanned, leads back to HELLO.cbl in the database's
        // sources collection.
        assertEquals("hello/cobol/HELLO.cbl", buildGroup.getCollection("sources")
            .getLogicalFiles(new LogicalDependency("GREET", "SYSLIB", "COPY")).get(0).getFile());
        // With the Db2 store nothing is written under ws/.metadata.
        assertFalse(Files.exists(dir.resolve("ws/.metadata")), out);
    }

    @Test
    void failingStepEndsWithRc1AndTheReportHoldsTheError() throws IOException {
        Path yaml = dir.resolve("build/dbb-build.yaml");
        // Swapping the command makes a step fail; the build then ends with rc 1 while the Finish
        // task still runs and the report records the error.
        Files.writeString(yaml, Files.readString(yaml).replace("command: echo", "command: no-such-command"));
        assertEquals(1, dbb("full"), out);
        assertTrue(out.contains("Task: Finish") && out.contains("> Build Status : ERROR"), out);
        String report = Files.readString(logs.resolve("BuildReport.json"));
        assertTrue(report.contains("\"error\"") && report.contains("no-such-command"), report);
    }

    /** Runs dbb build with the example's build configuration in the application folder; returns the rc. */
    int dbb(String... args) {
        // Both resets run before every call, since one test can call dbb twice, as the impact test
        // does.
        StaticMemoryReset.reset();
        com.ibm.dbb.task.internal.StaticMemoryReset.reset();
        PrintStream stdout = System.out;
        String userDir = System.getProperty("user.dir");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setProperty("DBB_BUILD", dir.resolve("build").toString());
        // MetadataCLI takes the application folder from user.dir.
        System.setProperty("user.dir", app.toString());
        List<String> command = new ArrayList<>(List.of("build"));
        command.addAll(List.of(args));
        // Autoflush keeps every line in the buffer even if the run throws.
        try (PrintStream capture = new PrintStream(buffer, true)) {
            System.setOut(capture);
            return MetadataCLI.run(command.toArray(new String[0]));
        } finally {
            // The finally block restores stdout and user.dir even when run throws, then echoes the
            // captured output so it still shows in the test log.
            System.setOut(stdout);
            System.setProperty("user.dir", userDir);
            System.clearProperty("DBB_BUILD");
            out = buffer.toString();
            System.out.print(out);
        }
    }

    List<String> buildList() throws IOException {
        return Files.readAllLines(logs.resolve("buildList.txt"));
    }

    static String hlq() {
        return EnvVars.getUserName().toUpperCase();
    }

    void commit() throws Exception {
        git("add", "-A");
        // Passing the identity with -c lets the commit work on a machine without git user
        // settings.
        git("-c", "user.name=test", "-c", "user.email=test@localhost", "commit", "-q", "-m", "change");
    }

    void git(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        // inheritIO shows git's output in the test log; a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).directory(app.toFile()).inheritIO().start().waitFor());
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // For the top folder itself relativize gives an empty path, so target is the
                // destination and is made as a folder; Files.walk lists a folder before its
                // contents, so each file's parent exists before Files.copy, which fails if the
                // target already exists.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }
}
