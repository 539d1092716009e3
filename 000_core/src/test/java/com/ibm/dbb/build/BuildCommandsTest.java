/*
 * Exercises the build commands against a z/OS host whose data sets are folders under a temporary
 * root, set through the zos.standin.root system property before each test and cleared after it.
 * Each test drives commands such as CreatePDS, MVSExec, CopyToPDS, CopyToHFS, JobExec and
 * UnixExec, then checks the folders and files they leave behind: a data set HLQ.OBJ shows up as
 * the folder root/HLQ.OBJ, and a member shows up as a file in it. The last test turns on
 * dbb.command.reportOnly and checks that no command touches the file system. tearDown clears the
 * build properties so that setting does not leak into other tests.
 */
package com.ibm.dbb.build;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.dbb.dependency.LinkEditScanner;
import com.ibm.dbb.dependency.LogicalDependency;

import standin.zos.ZosHost;

/** The build commands on the z/OS stand-in, whose data sets are folders under a temporary root. */
class BuildCommandsTest {

    /**
     * JUnit gives each test a fresh temporary directory. Data sets live under its zos folder, and
     * logs and other files sit beside it.
     */
    @TempDir
    Path dir;
    /**
     * The data set root is only a path until a command creates a data set, which is why the
     * preview test can check that it does not exist.
     */
    File root;

    @BeforeEach
    void setUp() {
        root = dir.resolve("zos").toFile();
        // The property must be set before any command runs, since every assertion below expects
        // data sets to appear under this per-test root.
        System.setProperty("zos.standin.root", root.getPath());
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("zos.standin.root");
        // Clears properties such as dbb.command.reportOnly so one test's settings do not carry
        // into the next.
        BuildProperties.clearProperties();
    }

    /**
     * Builds a DD statement from a name, a data set name (null for none) and allocation options,
     * the three fields the tests vary.
     */
    private static DDStatement dd(String name, String dsn, String options) {
        DDStatement dd = new DDStatement();
        dd.setName(name);
        dd.setDsn(dsn);
        dd.setOptions(options);
        return dd;
    }

    @Test
    void mvsExecAllocatesItsDDsAndCopiesThemToFilesAfterTheRun() throws Exception {
        new CreatePDS("HLQ.OBJ", "cyl space(1,1) dsorg(PO) recfm(F,B) lrecl(80)").execute();
        assertTrue(new File(root, "HLQ.OBJ").isDirectory());
        DDStatement sysin = dd("SYSIN", null, "cyl space(1,1) unit(vio) new");
        sysin.setInstreamData(" CBL LIB\n");
        MVSJob job = new MVSJob();
        job.start();
        MVSExec compile = new MVSExec();
        compile.setPgm("IGYCRCTL");
        compile.setDdnames("SYSLIN,,,SYSLIB");
        compile.addAllDDStatements(List.of(sysin, dd("SYSLIN", "HLQ.OBJ(PROG)", "shr"),
                dd("SYSPRINT", null, "cyl space(5,5) unit(vio) new"), dd("SYSUT1", "&&TEMP", "new")));
        // Index 3 is the SYSUT1 temporary &&TEMP. Passing it keeps it alive past the step, which
        // the count of two root entries below relies on.
        compile.getDDStatements().get(3).setPass(true);
        File listing = dir.resolve("logs/PROG.cobol.log").toFile();
        File input = dir.resolve("logs/PROG.sysin.log").toFile();
        // append(false) makes the listing overwrite any earlier file, while the SYSIN copy keeps
        // the default.
        compile.copy(new CopyToHFS().ddName("SYSPRINT").file(listing).append(false));
        compile.copy(new CopyToHFS().ddName("SYSIN").file(input));
        assertEquals(0, compile.execute());

        // The SYSLIN member PROG is written by the step as a file inside the PDS folder.
        assertTrue(new File(root, "HLQ.OBJ/PROG").isFile());
        assertTrue(listing.isFile());
        // The log holds exactly the in-stream text that was set on SYSIN.
        assertEquals(" CBL LIB\n", Files.readString(input.toPath()));
        // only the passed temporary data set outlives the step, and only until the job stops
        assertEquals(2, root.list().length);
        job.stop();
        // After the job stops, only the cataloged HLQ.OBJ remains; the SYSPRINT and SYSIN
        // allocations never show up as folders after the step.
        assertEquals(List.of("HLQ.OBJ"), List.of(root.list()));
    }

    @Test
    void copyToPDSThenCopyToHFSRoundTripsTextAndBinary() throws Exception {
        new CreatePDS("HLQ.SRC", "dsorg(PO)").execute();
        File source = dir.resolve("src/averylongname.cbl").toFile();
        source.getParentFile().mkdirs();
        // The text has a non-ASCII character, so the checks below show an encoding conversion
        // rather than a plain byte copy.
        Files.writeString(source.toPath(), "MOVE 'é' TO X.\n", StandardCharsets.UTF_8);
        CopyToPDS toPDS = new CopyToPDS();
        toPDS.setFile(source);
        toPDS.setDataset("HLQ.SRC");
        toPDS.setHFSEncoding("UTF-8");
        toPDS.execute();
        // The member name is the file's base name, upper-cased and cut to eight characters:
        // averylongname.cbl becomes AVERYLON. Its bytes are the text encoded in IBM-1047.
        assertArrayEquals("MOVE 'é' TO X.\n".getBytes("IBM-1047"),
                Files.readAllBytes(new File(root, "HLQ.SRC/AVERYLON").toPath()));
        File back = dir.resolve("back.txt").toFile();
        CopyToHFS toHFS = new CopyToHFS();
        // Here the member is named in the quoted //'DSN(MEMBER)' form, while the binary copy below
        // names the data set and the member separately.
        toHFS.setDataset("//'HLQ.SRC(AVERYLON)'");
        toHFS.setFile(back);
        // Converting to ISO-8859-1 and reading back in the same charset yields the original text,
        // since é exists in that charset.
        toHFS.setHFSEncoding("ISO-8859-1");
        toHFS.execute();
        assertEquals("MOVE 'é' TO X.\n", Files.readString(back.toPath(), StandardCharsets.ISO_8859_1));

        // In BINARY mode both copies must leave these bytes exactly as written.
        byte[] bytes = {0, 10, 13, (byte) 0x85, (byte) 0xff, 0x15};
        Files.write(source.toPath(), bytes);
        // The fluent setters return the command, so a copy can be configured and run in one chain;
        // CopyToHFS is run through copy() rather than execute().
        new CopyToPDS().file(source).dataset("HLQ.SRC").member("BIN").copyMode(DBBConstants.CopyMode.BINARY)
                .execute();
        new CopyToHFS().dataset("HLQ.SRC").member("BIN").file(back).copyMode(DBBConstants.CopyMode.BINARY).copy();
        assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));
    }

    @Test
    void jobExecHandsBackTheRcAndSavesTheOutputInTheEncodingsGiven() throws Exception {
        File log = dir.resolve("logs/job.log").toFile();
        JobExec job = new JobExec().text("//TESTJOB JOB ,MSGCLASS=H\n//RUN EXEC PGM=IEFBR14\n");
        // Before the job has run, saveOutput writes no file.
        job.saveOutput(log, null);
        assertFalse(log.exists());
        assertEquals(0, job.execute());
        // With no DD name, the whole job output is saved. The expected text is the raw output
        // decoded as IBM-1047, and the log holds it encoded in UTF-16.
        job.saveOutput(log, "UTF-16");
        assertEquals(new String(ZosHost.output(job.getSubmittedJobId()), "IBM-1047"),
                Files.readString(log.toPath(), StandardCharsets.UTF_16));
        // This form names a DD, the encoding to read it in and the encoding to write. JESYSMSG,
        // read as ISO-8859-1, replaces the earlier log content.
        job.saveOutput("JESYSMSG", log, "ISO-8859-1", "UTF-16");
        assertEquals(new String(ZosHost.output(job.getSubmittedJobId(), "JESYSMSG"), StandardCharsets.ISO_8859_1),
                Files.readString(log.toPath(), StandardCharsets.UTF_16));
        // An unknown DD name fails with a BuildException whose message carries the job id and the
        // DD name.
        BuildException e = assertThrows(BuildException.class, () -> job.saveOutput("NODD", log, null, null));
        assertEquals("The job " + job.getSubmittedJobId() + " has no output DD NODD.", e.getMessage());
    }

    @Test
    void unixExecRunsACommandWithItsFilesAndExitCode() throws Exception {
        Path in = Files.writeString(dir.resolve("in.txt"), "é\n");
        UnixExec unix = new UnixExec();
        unix.setCommand("sh");
        // The script copies its input, prints its working directory, writes to stderr and exits
        // with 3, so one run checks input, output, error, directory and return code.
        unix.setOptions(List.of("-c", "cat; pwd; echo oops >&2; exit 3"));
        unix.setWorkingDirectory(dir.toString());
        unix.setInput(in.toString());
        unix.setOutput(dir.resolve("out.log").toString());
        unix.setOutputEncoding("IBM-1047");
        unix.setError(dir.resolve("err.log").toString());
        assertEquals(3, unix.execute());
        // The output was written in IBM-1047, so it is decoded that way. pwd reports the resolved
        // directory, which is why the expected text uses toRealPath.
        assertEquals("é\n" + dir.toRealPath() + "\n",
                new String(Files.readAllBytes(dir.resolve("out.log")), "IBM-1047"));
        assertEquals("oops\n", Files.readString(dir.resolve("err.log")));

        // With errors merged and no output encoding set, the stderr text ends up after the stdout
        // text in out.log.
        unix.setMergeErrors(true);
        unix.setOutputEncoding(null);
        unix.execute();
        assertTrue(Files.readString(dir.resolve("out.log")).endsWith("oops\n"));
    }

    @Test
    void linkEditScannerListsIncludedPartsOutsideTheExcludeFilter() throws Exception {
        new CreatePDS("HLQ.LOAD", "dsorg(PO)").execute();
        // The load module is written as a member listing its included parts, one per line, in
        // IBM-1047.
        Files.write(new File(root, "HLQ.LOAD/PROG").toPath(), "HLQ.OBJ(PROG)\nCEE.SCEELKED(CEESTART)\n"
                .getBytes("IBM-1047"));
        LinkEditScanner scanner = new LinkEditScanner();
        // The exclude filter is a regular expression: it matches CEE.SCEELKED(CEESTART), so only
        // HLQ.OBJ(PROG) is listed, as member PROG of library HLQ.OBJ with category LINK.
        scanner.setExcludeFilter("CEE\\..*");
        List<LogicalDependency> deps = scanner.scan("app/cobol/prog.cbl", "HLQ.LOAD(PROG)").getLogicalDependencies();
        assertEquals(List.of(new LogicalDependency("PROG", "HLQ.OBJ", "LINK")), deps);
    }

    @Test
    void inPreviewNoCommandActs() throws Exception {
        // With reportOnly set, every command below returns 0 without acting.
        BuildProperties.setProperty("dbb.command.reportOnly", "true");
        File touched = dir.resolve("touched").toFile();
        assertEquals(0, new CreatePDS("HLQ.SRC", "dsorg(PO)").execute());
        assertEquals(0, new CopyToPDS().file(touched).dataset("HLQ.SRC").execute());
        MVSExec mvs = new MVSExec();
        mvs.setPgm("IEFBR14");
        mvs.addAllDDStatements(List.of(dd("OUT", "HLQ.NEW", "new")));
        assertEquals(0, mvs.execute());
        // The job names a data set that does not exist, yet in preview it still returns 0.
        JobExec job = new JobExec().text("//J JOB\n//S EXEC PGM=X\n//DD DD DSN=HLQ.NONE,DISP=SHR\n");
        assertEquals(0, job.execute());
        job.saveOutput(touched, null);
        UnixExec unix = new UnixExec();
        unix.setCommand("touch");
        unix.setOptions(List.of(touched.getPath()));
        assertEquals(0, unix.execute());
        // No file is written and no data set folder is created, not even the root.
        assertFalse(touched.exists());
        assertFalse(root.exists());
    }
}
