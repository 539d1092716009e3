/*
 * Drives RepositoryClient end to end against a local RepositoryServer, covering collections,
 * logical files and impact searches, build results, the server version, basic and form sign-in,
 * the error status threshold and password encryption. Each server test goes through start, which
 * keeps the server in a field so that stop can shut it down when the test ends. Stop also resets
 * BuildReportFactory, so every test begins with the factory reset. The user id builder, set by
 * start, is the user the sign-in tests put in the server's user table.
 */
package com.ibm.dbb.repository;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.management.UnixOperatingSystemMXBean;

import com.ibm.dbb.build.report.BuildReport;
import com.ibm.dbb.build.report.BuildReportFactory;
import com.ibm.dbb.dependency.ImpactFile;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.repository.internal.PasswordUtil;
import com.ibm.dbb.repository.internal.RepositoryUtil;
import com.ibm.dbb.repository.stub.RepositoryServer;

/**
 * RepositoryClient and the objects it returns, against the repository server stand-in started on a free port.
 */
class RepositoryClientTest {

    private RepositoryServer server;

    /**
     * Port 0 asks for a free port, so the URL is read from the server only after start. The users
     * map and the mode, BASIC or FORM, set what the server checks, and tests that never set a
     * password pass an empty map.
     */
    private RepositoryClient start(Map<String, String> users, String authentication) throws IOException {
        server = new RepositoryServer(0, users, authentication);
        server.start();
        RepositoryClient client = new RepositoryClient();
        client.setUrl(server.getUrl());
        client.setUserId("builder");
        return client;
    }

    /**
     * Runs after each test. JUnit makes a new instance for each test, so server is null in
     * passwordRoundTrip, which never calls start, and the null check skips the stop.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
        BuildReportFactory.reset();
    }

    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void collections() throws Exception {
        RepositoryClient client = start(Map.of(), "BASIC");
        // 0640 is an octal literal, decimal 416, and getPermission is expected to return it
        // unchanged.
        Collection app = client.createCollection("my app", "ann", "devs", 0640);
        assertEquals("my app", app.getName());
        assertEquals("ann", app.getOwner());
        assertEquals(0640, app.getPermission());
        assertTrue(client.collectionExists("my app"));
        assertEquals(app.getId(), client.getCollection(app.getId()).getId());
        // The one-argument create returns the new id as a String, so it is parsed before being
        // compared with getId.
        String otherId = client.createCollection("other");
        assertEquals(Long.parseLong(otherId), client.getCollectionByName("other").getId());

        Collection copy = client.copyCollection("my app", "copy 1");
        assertEquals("ann", copy.getOwner());
        Collection copy2 = app.copy("copy 2");
        assertEquals("copy 2", copy2.getName());
        assertEquals(4, client.getAllCollections().size());

        // Setters only stage a change. The team is then checked on a fresh lookup by name, which
        // shows that save reached the server.
        app.setOwner("bob");
        app.setTeam("ops");
        app.save();
        assertEquals("bob", app.getOwner());
        assertEquals("ops", client.getCollectionByName("my app").getTeam());

        // Deletes by name, by object and by numeric id, which leaves only my app.
        client.deleteCollection("copy 1");
        client.deleteCollection(copy2);
        client.deleteCollection(Long.parseLong(otherId));
        assertFalse(client.collectionExists("copy 1"));
        assertNull(client.getCollectionByName("other"));
        assertEquals(1, client.getAllCollections().size());

        // each call's connection is closed by the next call, not left open
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Counting open descriptors needs a Unix JVM, where the cast above succeeds. Fifty calls
        // that each left a connection open would push the count far past the margin of ten allowed
        // below.
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 50; i++) {
            assertTrue(client.collectionExists("my app"));
        }
        assertTrue(os.getOpenFileDescriptorCount() < open + 10, "open files: " + os.getOpenFileDescriptorCount() + ", before: " + open);
    }

    @Test
    void logicalFilesAndImpactedFiles() throws Exception {
        RepositoryClient client = start(Map.of(), "BASIC");
        Collection app = client.createCollection("app", null, null, -1);
        client.createCollection("lib");
        LogicalFile mort = new LogicalFile("EPSMORT", "src/cobol/epsmort.cbl", "COB", true, false, false, false);
        mort.addLogicalDependency(new LogicalDependency("EPSMTCOM", "SYSLIB", "COPY"));
        LogicalFile calc = new LogicalFile("EPSCALC", "src/cobol/epscalc.cbl", "COB", false, true, false, false);
        calc.addLogicalDependency(new LogicalDependency("EPSCOM", "SYSLIB", "COPY"));
        // Files reach the server three ways: directly through the client, staged on the collection
        // and sent by save, and as a list into lib.
        client.saveLogicalFile("app", mort);
        app.addLogicalFile(calc);
        app.save();
        LogicalFile copybook = new LogicalFile("EPSCOM", "src/copy/epscom.cpy");
        copybook.addLogicalDependency(new LogicalDependency("EPSMTCOM", "SYSLIB", "COPY"));
        client.saveLogicalFiles("lib", Arrays.asList(copybook));

        LogicalFile read = client.getLogicalFile("app", "src/cobol/epsmort.cbl");
        assertEquals("COB", read.getLanguage());
        assertTrue(read.isCICS());
        assertEquals(mort.getLogicalDependencies(), read.getLogicalDependencies());
        // The cast picks the name overload rather than the LogicalDependency one. A null name is
        // expected to match every file of app, and app has two.
        assertEquals(2, client.getAllLogicalFiles("app", (String) null).size());
        assertEquals("src/cobol/epscalc.cbl", app.getLogicalFiles("EPSCALC").get(0).getFile());
        // A null library in the pattern is expected to match any library. Only EPSCALC uses
        // EPSCOM, so only its path comes back.
        List<LogicalFile> users = client.getAllLogicalFiles("app", new LogicalDependency("EPSCOM", null, "COPY"));
        assertEquals(Arrays.asList("src/cobol/epscalc.cbl"), users.stream().map(LogicalFile::getFile).toList());

        // Searches both collections. EPSMTCOM is used by EPSMORT in app and by the copybook in
        // lib, and EPSCOM is used by EPSCALC, which gives three impacts, compared as sets so that
        // order does not matter.
        List<ImpactFile> impacts = client.getAllImpactedFiles(Arrays.asList("app", "lib"),
                Arrays.asList(new LogicalDependency("EPSMTCOM", "SYSLIB", "COPY"), new LogicalDependency("EPSCOM", null, null)));
        assertEquals(new HashSet<>(Arrays.asList(new ImpactFile(mort, "app"), new ImpactFile(calc, "app"),
                new ImpactFile(copybook, "lib"))), new HashSet<>(impacts));

        // Removes files both ways again, directly and by staging on the collection then saving;
        // getLogicalFile is expected to give null for a removed path.
        client.deleteLogicalFile("app", "src/cobol/epsmort.cbl");
        app.deleteLogicalFile("src/cobol/epscalc.cbl");
        app.save();
        assertNull(app.getLogicalFile("src/cobol/epsmort.cbl"));
        assertTrue(client.getAllLogicalFiles("app", "EPSCALC").isEmpty());
    }

    @Test
    void buildResults() throws Exception {
        RepositoryClient client = start(Map.of(), "BASIC");
        // The report is made before the result, so creating the result can record the result's URL
        // in it.
        BuildReport report = BuildReportFactory.createDefaultReport();
        BuildResult result = client.createBuildResult("app", "build.1");
        assertTrue(report.toString().contains(result.getUrl()), "the build report records the result's URL");
        result.setState(2);
        result.setStatus(1);
        result.setProperty("files", new HashSet<>(Arrays.asList("a.cbl", "b.cbl")));
        result.addProperty("files", "c.cbl");
        result.setProperty("user", "ann");
        result.addAttachment("build log", text("compiled"));
        result.addAttachment("listing", text("<p/>"), "text/html");
        result.setBuildReport(text("<html>report</html>"));
        result.setBuildReportData(text("{\"records\":[]}"));
        // Everything set above is checked below on a new object read by id, so it must have
        // reached the server through this save.
        result.save();

        BuildResult read = client.getBuildResult(result.getId());
        assertEquals(2, read.getState());
        assertEquals(1, read.getStatus());
        assertEquals(new HashSet<>(Arrays.asList("a.cbl", "b.cbl", "c.cbl")), read.getPropertyValues("files"));
        assertEquals(Arrays.asList("build log", "listing"), read.getAttachmentNames());
        assertEquals("compiled", read(read.fetchAttachment("build log")));
        assertEquals("<html>report</html>", read(read.fetchBuildReport()));
        assertEquals("{\"records\":[]}", read(read.fetchBuildReportData()));
        // toString is expected to give JSON that parseBuildResultFromJSON reads back into the same
        // attachments and properties.
        BuildResult parsed = RepositoryUtil.parseBuildResultFromJSON(read.toString(), client);
        assertEquals(read.getAttachmentNames(), parsed.getAttachmentNames(), "toString gives back what it was read from");
        assertEquals(read.getPropertyValues("files"), parsed.getPropertyValues("files"));

        // A second batch of staged edits: replace one attachment, delete the other by id,
        // overwrite user, drop one value of files, and clear the report with null.
        read.updateAttachment("build log", text("compiled again"));
        read.deleteAttachment(read.getAttachments("listing").get(0).getId());
        read.setProperty("user", "bob");
        read.deleteProperty("files", "a.cbl");
        read.setBuildReport(null);
        read.save();
        assertEquals("compiled again", read(read.fetchAttachment("build log")));
        // 14 is the UTF-8 length of "compiled again", 8 + 1 + 5 bytes, which shows that the size
        // follows the new content.
        assertEquals(14, read.getAttachments().get(0).getSize());
        assertEquals(Arrays.asList("build log"), read.getAttachmentNames());
        assertEquals("bob", read.getProperty("user"));
        assertEquals(new HashSet<>(Arrays.asList("b.cbl", "c.cbl")), read.getPropertyValues("files"));
        assertNull(read.fetchBuildReport());
        read.deleteAttachment("build log");
        read.deleteProperty("files");
        read.save();
        assertTrue(read.getAttachments().isEmpty());
        assertTrue(read.getPropertyValues("files").isEmpty());

        client.createBuildResult("app", "build.2");
        BuildResult third = client.createBuildResult("app", "build.3");
        client.createBuildResult("other", "build.1");
        third.setState(2);
        third.setStatus(1);
        third.save();
        // Both build.1 and build.3 now have state 2 and status 1. Here build.3 wins, but once
        // build.1 is saved again it wins, so "last" is expected to follow the latest save rather
        // than the order of creation.
        assertEquals("build.3", client.getLastBuildResult("app", 2, 1).getLabel());
        result.addProperty("touched", "yes");
        result.save();
        assertEquals("build.1", client.getLastBuildResult("app", 2, 1).getLabel());
        assertEquals(Arrays.asList("app", "other"), client.listBuildResultGroups());
        assertEquals(Arrays.asList("build.1", "build.2", "build.3"), client.listBuildResultLabels("app"));
        assertEquals("build.3", client.getBuildResult("app", "build.3").getLabel());

        // After one delete, a lookup by id gives null. Deleting the group app removes all of its
        // labels and leaves only other.
        client.deleteBuildResult(third);
        assertNull(client.getBuildResult(third.getId()));
        client.deleteBuildResults("app");
        assertEquals(Arrays.asList("other"), client.listBuildResultGroups());
    }

    @Test
    void serverVersion() throws Exception {
        Version version = start(Map.of(), "BASIC").getServerVersion();
        // the server's answer: the client's fallback, for a server without a version resource, has another build
        assertEquals("1", version.getBuild());
        assertEquals("2024-01-01T00:00:00.000Z", version.getDate());
    }

    @Test
    void basicSignInWithPasswordAndPasswordFile(@TempDir Path dir) throws Exception {
        // The server knows only builder with this password, which is the user id that start sets.
        RepositoryClient client = start(Map.of("builder", "s3cret"), "BASIC");
        client.setPassword("s3cret");
        assertEquals("builder", client.createCollection("app", null, null, -1).getCreatedBy());

        File passwordFile = dir.resolve("password.xml").toFile();
        // PasswordUtil writes the file, and a second client reads it back through its fluent
        // passwordFile setter.
        new PasswordUtil().encryptPassword(passwordFile, "s3cret");
        RepositoryClient fileClient = new RepositoryClient();
        fileClient.url(server.getUrl()).userId("builder").passwordFile(passwordFile);
        assertTrue(fileClient.collectionExists("app"));

        // With a wrong password, collectionExists is expected to answer false and keep the 401 in
        // getLastStatusCode, while createCollection throws.
        RepositoryClient wrong = new RepositoryClient();
        wrong.url(server.getUrl()).userId("builder").password("guess");
        assertFalse(wrong.collectionExists("app"));
        assertEquals(401, wrong.getLastStatusCode());
        assertThrows(ConnectionException.class, () -> wrong.createCollection("mine"));
    }

    @Test
    void formSignIn() throws Exception {
        RepositoryClient client = start(Map.of("builder", "s3cret"), "FORM");
        client.authentication("FORM").password("s3cret");
        // the request goes with the login's session
        assertEquals("builder", client.createCollection("app", null, null, -1).getCreatedBy());
        assertTrue(client.collectionExists("app"));

        RepositoryClient wrong = new RepositoryClient();
        // In FORM mode, a wrong password makes even collectionExists throw, whereas in BASIC mode
        // it gave false.
        wrong.url(server.getUrl()).userId("builder").password("guess").authentication("FORM");
        assertThrows(ConnectionException.class, () -> wrong.collectionExists("app"));
    }

    @Test
    void errorStatusThresholdAndNotFound() throws Exception {
        RepositoryClient client = start(Map.of(), "BASIC");
        client.createBuildResult("app", "build.1");
        ConnectionException duplicate = assertThrows(ConnectionException.class, () -> client.createBuildResult("app", "build.1"));
        assertEquals(-1, duplicate.getStatusCode(), "a 409 under the threshold fails the 201 check");

        // Under the default threshold, a missing object gives null or an empty list, and deleting
        // a missing collection passes silently.
        assertNull(client.getBuildResult(999));
        assertNull(client.getCollectionByName("missing"));
        assertTrue(client.getAllLogicalFiles("missing", "X").isEmpty());
        client.deleteCollection("missing");

        // Lowering the threshold to 400 makes the same 409, and the 404 of a missing collection,
        // throw with their status codes.
        client.setErrorStatusCode(400);
        ConnectionException overThreshold = assertThrows(ConnectionException.class, () -> client.createBuildResult("app", "build.1"));
        assertEquals(409, overThreshold.getStatusCode());
        ConnectionException notFound = assertThrows(ConnectionException.class, () -> client.deleteCollection("missing"));
        assertEquals(404, notFound.getStatusCode());
        client.errorStatusCode(-1);
        assertNull(client.getBuildResult(999));
    }

    @Test
    void passwordRoundTrip() {
        PasswordUtil util = new PasswordUtil();
        String encrypted = util.encryptPassword("pässword 1");
        assertNotEquals("pässword 1", encrypted);
        assertEquals("pässword 1", util.decryptPassword(encrypted));
        // A separate key gives different ciphertext from the default key, and the same key
        // decrypts it.
        byte[] key = "another key".getBytes(StandardCharsets.UTF_8);
        assertEquals("pässword 1", util.decryptPassword(util.encryptPassword("pässword 1", key), key));
        assertNotEquals(util.encryptPassword("pässword 1"), util.encryptPassword("pässword 1", key));
    }
}
