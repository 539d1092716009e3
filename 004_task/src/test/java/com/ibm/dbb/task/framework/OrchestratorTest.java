/*
 * Writes one build configuration, its Groovy scripts, an application with its own config, and an
 * override file into a temp folder shared by the whole class, then each test runs a lifecycle
 * through MetadataCLI.run and checks the combined stdout and stderr. The configuration exercises
 * variable layering and nesting, select and append rules, per-file variables, stage and task
 * conditions, a script executor, the exception task list, language steps and the version check.
 * The Show task prints chosen variables so the output shows which layer won. Tests only read the
 * shared files, except emptyOrWrongVersionFails, which writes under bad/, and the language test,
 * which leaves files under app/src and zos.
 */
package com.ibm.dbb.task.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dbb.metadata.cli.MetadataCLI;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskVariables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.zos.ZosHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs {@code dbb build} through MetadataCLI on a build configuration and an application made in a temp folder.
 */
public class OrchestratorTest {

    /**
     * Static and filled once in configure, so every test sees the same build/ and app/ folders.
     */
    @TempDir
    static Path dir;

    /** A Java class task: prints the variables named in "show", and "kind" as seen for two files. */
    public static class Show extends AbstractTask {
        public Show(BuildContext context, TaskVariables config) {
            super(context, config);
        }

        @Override
        public Integer execute() throws Exception {
            StringBuilder line = new StringBuilder(">");
            // "show" is a list of variable names; a name with no value prints as null, as picked
            // does in the first test.
            for (Object name : (List<?>) config.getVariable("show")) {
                line.append(' ').append(name).append('=').append(config.getVariable((String) name));
            }
            line.append(" kind=").append(config.getFileVariable("kind", "app/src/a.cbl"))
                .append('/').append(config.getFileVariable("kind", "app/src/a.txt"));
            System.out.println(line);
            return 0;
        }
    }

    @BeforeAll
    static void configure() throws IOException {
        write("build/dbb-build.yaml", """
            version: 1.0.1
            variables:
              - name: pkg
                value: com.ibm.dbb.task.framework
              - name: layer
                value: global
              - name: lib
                value: ${HLQ}.LOAD
              - name: kind
                forFiles: "**/*.cbl"
                value: cobol
            tasks:
              - task: Show
                class: ${pkg}.OrchestratorTest$Show
                comment: Show for ${APPLICATION}
                variables:
                  - name: layer
                    value: task
                  - name: show
                    value: [layer, lib, fromLifecycle, mode, flags, nested, picked]
                  - name: er
                    value: er
                  - name: nested
                    value: ${lay${er}}
                  - name: unset
                    select:
                      - condition: ${IS_PREVIEW_MODE}
                        value: set
                  - name: picked
                    value: ${unset}
                  - name: mode
                    value: full
                    select:
                      - condition: ${IS_PREVIEW_MODE}
                        value: preview
                  - name: flags
                    delimiter: " "
                    append:
                      - condition: ${LIFECYCLE} == 'one'
                        value: -one
                      - condition: {exists: level, notExists: nothing}
                        value: [-a, -b]
              - task: Hello
                script: ${DBB_BUILD}/groovy/Hello.groovy
                executor: groovy/Exec.groovy
              - task: Named
              - task: Fail
                script: groovy/Fail.groovy
              - task: Last
                script: groovy/Last.groovy
              - stage: Skipped
                condition: ${STATUS} != 0
                tasks: [Named]
              - task: Sources
                script: groovy/Sources.groovy
              - language: Cobol
                forFiles: "**/*.cbl"
                datasets:
                  - name: ${HLQ}.SRC
                    options: cyl space(1,1) lrecl(80) dsorg(PO) recfm(F,B) dsntype(library)
                  - name: ${HLQ}.OBJ
                    options: cyl space(1,1) lrecl(80) dsorg(PO) recfm(F,B) dsntype(library)
                steps:
                  - name: copy
                    type: copy
                    source: ${FILE_PATH}
                    target: //'${HLQ}.SRC(${MEMBER})'
                  - name: compile
                    type: mvs
                    pgm: IGYCRCTL
                    maxRC: 4
                    dds:
                      - name: SYSIN
                        dsn: ${HLQ}.SRC(${MEMBER})
                        options: shr
                      - name: SYSLIN
                        dsn: ${HLQ}.OBJ(${MEMBER})
                        options: shr
                  - name: report
                    type: task
                    script: groovy/Step.groovy
                  - name: keep
                    type: copy
                    source: ${FILE_PATH}
                    target: ${FILE_DIR}/${MEMBER}.bak
                    options: [-p]
                  - name: list
                    type: tso
                    command: LISTDS
                    dds:
                      - name: SYSTSPRT
                        dsn: ${HLQ}.OBJ(${MEMBER})
                        options: shr
                        scan: true
                  - name: check
                    type: unix
                    command: sh
                    options: [-c, exit 8]
                    maxRC: 4
                  - name: never
                    type: unix
                    command: touch
                    options: ["${FILE_DIR}/never"]
              - language: Jobs
                forFiles: "**/*.cbl"
                steps:
                  - name: submit
                    type: job
              - stage: Main
                comment: main stage
                tasks:
                  - Named
                  - task: Inline
                    class: ${pkg}.OrchestratorTest$Show
                    condition: ${LIFECYCLE} == 'none'
            lifecycles:
              - lifecycle: one
                comment: Lifecycle ${LIFECYCLE} of ${APPLICATION}
                cli:
                  usage: dbb build one [options]
                  options:
                    - option: v
                      description: Be verbose.
                variables:
                  - name: fromLifecycle
                    value: ${lib}-lc
                  - name: level
                    value: 2
                tasks: [Show, Hello, Skipped, Main]
              - lifecycle: failing
                tasks: [Hello, Fail, Named, Last]
              - lifecycle: language
                tasks: [Sources, Cobol]
              - lifecycle: job
                tasks: [Sources, Jobs]
            """);
        // Named as Hello's executor, so Hello's script can call greeting() and prints "> hello
        // from Exec".
        write("build/groovy/Exec.groovy", "class Exec extends com.ibm.dbb.groovy.TaskScript { def greeting() { 'from Exec' } }\n");
        // Adding Last to the exception task list is what lets Last run in the failing lifecycle
        // after Fail throws.
        write("build/groovy/Hello.groovy", """
            context.getVariable('EXCEPTION_TASK_LIST').add('Last')
            println "> hello ${greeting()}"
            return 0
            """);
        // Named has no script in the configuration; the output the tests expect shows this file is
        // run for it, and it prints Show's rc read from the variable named after that task.
        write("build/groovy/Named.groovy", "println \"> named, Show rc=${context.getVariable('Show')}\"\n0\n");
        write("build/groovy/Fail.groovy", "throw new IllegalStateException('boom')\n");
        // Last returns STATUS as its rc, so the failing lifecycle ends with 1.
        write("build/groovy/Last.groovy", "println \"> last STATUS=${context.getVariable('STATUS')}\"\ncontext.getVariable('STATUS')\n");
        write("build/groovy/Sources.groovy", "context.setVariable('SOURCE_LIST', ['app/src/a.cbl', 'app/src/a.txt'] as LinkedHashSet)\n0\n");
        // MEMBER comes out as A for app/src/a.cbl.
        write("build/groovy/Step.groovy", "println \"> step ${config.getVariable('STEP')} of ${config.getVariable('MEMBER')}\"\n0\n");
        write("app/src/a.cbl", "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. A.\n");
        // Gives the application its name MyApp and the app layer of Show's layer variable.
        write("app/dbb-app.yaml", """
            version: 1.0.0
            application:
              name: MyApp
              tasks:
                - task: Show
                  variables:
                    - name: layer
                      value: app
            """);
        // Passed with --config in configOverridesApply, where its layer beats the app file's.
        write("over.yaml", """
            version: 1.0.0
            application:
              tasks:
                - task: Show
                  variables:
                    - name: layer
                      value: config
            """);
    }

    static void write(String file, String text) throws IOException {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
    }

    String out;

    /** Runs the command in the application directory with the given build directory; returns the rc. */
    int run(String build, String... args) {
        PrintStream stdout = System.out, stderr = System.err;
        String userDir = System.getProperty("user.dir");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setProperty("DBB_BUILD", dir.resolve(build).toString());
        System.setProperty("user.dir", dir.resolve("app").toString());
        try (PrintStream capture = new PrintStream(buffer, true)) {
            System.setOut(capture);
            // stderr goes to the same buffer, so error messages are in out too.
            System.setErr(capture);
            return MetadataCLI.run(args);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
            System.setProperty("user.dir", userDir);
            out = buffer.toString();
            System.out.print(out);
        }
    }

    @Test
    void lifecycleRunsStagesAndTasksInOrder() {
        // The expected lines are joined with the platform line separator, and the trailing empty
        // string requires a line end after the last one; -v is accepted because lifecycle one
        // declares it.
        assertEquals(0, run("build", "build", "one", "--hlq", "usr1", "-v"));
        assertTrue(out.contains(String.join(System.lineSeparator(), "Lifecycle: one", "Lifecycle one of MyApp",
            "Task: Show", "> Show for MyApp", "> layer=app lib=USR1.LOAD fromLifecycle=USR1.LOAD-lc mode=full flags=-one -a -b nested=app picked=null kind=cobol/null",
            "Task: Hello", "> hello from Exec", "Stage: Main", "> main stage", "Task: Named", "> named, Show rc=0", "")), out);
        assertTrue(!out.contains("Stage: Skipped") && !out.contains("Task: Inline"), out);
    }

    @Test
    void configOverridesApply() {
        // --preview makes IS_PREVIEW_MODE true, so mode's select picks preview.
        assertEquals(0, run("build", "build", "one", "--preview", "--config", dir.resolve("over.yaml").toString()));
        assertTrue(out.contains("Mode: Preview") && out.contains("> layer=config lib=") && out.contains("mode=preview"), out);
    }

    @Test
    void helpPrintsUsageAndOptions() {
        assertEquals(0, run("build", "build", "one", "--help"));
        // --hlq is listed alongside the lifecycle's own -v option and description.
        assertTrue(out.contains("usage: dbb build one [options]") && out.contains("--hlq <arg>") && out.contains(" -v   ")
            && out.contains("Be verbose."), out);
    }

    @Test
    void afterAFailureOnlyExceptionTasksRun() {
        // Fail throws; the rc 1 comes from Last returning STATUS, and Named, not on the exception
        // list, is skipped.
        assertEquals(1, run("build", "build", "failing"));
        assertTrue(out.contains("> An Exception occurred in the 'Fail' task: boom") && out.contains("> last STATUS=1"), out);
        assertTrue(!out.contains("Task: Named"), out);
    }

    @Test
    void languageBuildsItsFilesThroughItsSteps() {
        // The previous value is saved so it can be restored at the end of the test.
        String root = System.getProperty(ZosHost.ROOT_PROPERTY);
        System.setProperty(ZosHost.ROOT_PROPERTY, dir.resolve("zos").toString());
        // check exits 8 against a maxRC of 4, so the build ends with rc 1 and never is not run,
        // while the earlier steps left A in both datasets and A.bak beside the source.
        assertEquals(1, run("build", "build", "language", "--hlq", "usr1"));
        assertTrue(out.contains("Language: Cobol") && out.contains("> Building 'app/src/a.cbl'") && out.contains("> step report of A")
            && out.contains("Step 'check' ended with return code 8"), out);
        assertTrue(Files.isRegularFile(ZosHost.member("USR1.SRC", "A").toPath()) && Files.isRegularFile(ZosHost.member("USR1.OBJ", "A").toPath())
            && !Files.exists(dir.resolve("app/src/never")) && Files.isRegularFile(dir.resolve("app/src/A.bak")), out);
        // a copy's options go before the source and target
        run("build", "build", "language", "--hlq", "usr1", "--preview");
        // In preview the copy is only printed, which shows -p placed before the source and target.
        assertTrue(out.contains("UnixExec cp -p " + dir.resolve("app/src/a.cbl")), out);
        // A job step with neither source nor text stops the build with rc -1.
        assertEquals(-1, run("build", "build", "job"));
        assertTrue(out.contains("The job step 'submit' must specify exactly one of 'source' or 'text'."), out);
        if (root != null) {
            System.setProperty(ZosHost.ROOT_PROPERTY, root);
        } else {
            System.clearProperty(ZosHost.ROOT_PROPERTY);
        }
    }

    @Test
    void emptyOrWrongVersionFails() throws IOException {
        write("bad/dbb-build.yaml", "version: 2.0.0\n");
        assertEquals(1, run("bad", "build", "one"));
        // A version other than 1.0.x and an empty file both end with rc 1, each with its own
        // message.
        assertTrue(out.contains("The build configuration version '2.0.0'"), out);
        write("bad/dbb-build.yaml", "");
        assertEquals(1, run("bad", "build", "one"));
        assertTrue(out.contains("does not define the required 'version' key"), out);
    }
}
