/*
 * Runs one parameterized round trip against each store type. It creates a build group, stores
 * logical files with replacements and deletions, and records build results with properties and
 * attachments. It then opens the store a second time through another factory call and checks what
 * persisted, including through a topic group and a copied collection. Each group name carries a
 * random UUID, and the factory is reset after each run.
 */
package com.ibm.dbb.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.repository.internal.PasswordUtil;

/**
 * The same round trip through the file store and the db2 store (PostgreSQL at the JDBC URL of the system property
 * dbb.test.jdbcUrl, user and password dbb).
 */
public class MetadataStoreTest {

    @TempDir
    Path dir;

    /**
     * Opens the store of this type; the second opening uses the other credential forms of the factory.
     */
    MetadataStore open(String type, boolean again) throws Exception {
        // The file store needs only the temp directory; the again flag matters only for db2.
        if (type.equals("file")) {
            return MetadataStoreFactory.createFileMetadataStore(dir.toString());
        }
        // Falls back to a fixed local URL when the system property is unset.
        String url = System.getProperty("dbb.test.jdbcUrl", "jdbc:postgresql://localhost:5432/dbb");
        if (!again) {
            // First opening: user and encrypted password are passed directly.
            return MetadataStoreFactory.createDb2MetadataStore(url, "dbb", new PasswordUtil().encryptPassword("dbb"));
        }
        // Second opening: the encrypted password is written to a file in the temp dir and the URL
        // comes from properties, which covers the other factory overload.
        File passwordFile = dir.resolve("password.xml").toFile();
        new PasswordUtil().encryptPassword(passwordFile, "dbb");
        Properties properties = new Properties();
        properties.setProperty("url", url);
        return MetadataStoreFactory.createDb2MetadataStore("dbb", passwordFile, properties);
    }

    @AfterEach
    void reset() {
        MetadataStoreFactory.reset();
    }

    @ParameterizedTest
    @ValueSource(strings = { "file", "db2" })
    void roundTrip(String type) throws Exception {
        // The random part makes each run's group unique, so repeated runs against one persistent
        // database do not hit the duplicate check below.
        String main = "app-" + UUID.randomUUID() + "/main";
        MetadataStore store = open(type, false);
        // Creating a store also makes it the factory's current store.
        assertSame(store, MetadataStoreFactory.getMetadataStore());
        BuildGroup group = store.createBuildGroup(main);
        // A group name can be created only once.
        assertThrows(BuildException.class, () -> store.createBuildGroup(main));
        Collection sources = group.createCollection("sources");
        LogicalFile program = new LogicalFile("PROG", "app/cobol/prog.cbl", "COB", true, false, false, false);
        program.addLogicalDependency(new LogicalDependency("OLDCOPY", "SYSLIB", "COPY"));
        sources.addLogicalFiles(List.of(program, new LogicalFile("GONE", "app/cobol/gone.cbl")));
        // Adding PROG again with the same path replaces the earlier entry. OLDCOPY must no longer
        // be found below, and the new dependencies keep their insertion order.
        program = new LogicalFile("PROG", "app/cobol/prog.cbl", "COB", true, false, false, false);
        program.addLogicalDependency(new LogicalDependency("COPY1", "SYSLIB", "COPY"));
        program.addLogicalDependency(new LogicalDependency("GONE", null, "CALL"));
        sources.addLogicalFile(program);
        // GONE is removed as a file but stays as a CALL dependency of PROG. Deleting a file does
        // not touch the dependencies that name it.
        sources.deleteLogicalFile("app/cobol/gone.cbl");

        BuildResult clean = group.createBuildResult("build-1");
        // The second setProperty leaves only abc. The two addProperty calls keep both warnings,
        // and getProperty later returns the first one, w1.
        clean.setProperty(":githash:app", "old");
        clean.setProperty(":githash:app", "abc");
        clean.addProperty("warning", "w1");
        clean.addProperty("warning", "w2");
        clean.setBuildReport(new ByteArrayInputStream("<html/>".getBytes()));
        clean.addAttachment("a.log", new ByteArrayInputStream("log".getBytes()));
        // State 2 with status 0 is the pair queried below. build-2 differs only by status and
        // build-3 only by state, so each query must filter on both.
        clean.setState(2);
        clean.setStatus(0);
        BuildResult failed = group.createBuildResult("build-2");
        failed.setState(2);
        failed.setStatus(1);
        group.createBuildResult("build-3").setState(1);

        // A second store from the factory, opened with the other credential form, must read the
        // same data.
        MetadataStore again = open(type, true);
        assertTrue(again.buildGroupExists(main));
        assertNull(again.getBuildGroup(main + "x"));
        BuildGroup topic = again.createTopicBuildGroup(main, main + "-topic");
        for (BuildGroup g : List.of(again.getBuildGroup(main), topic)) {
            assertTrue(g.collectionExists("sources"));
            assertNull(g.getCollection("outputs"));
            // A dependency with only the logical name set matches on that name. Below, a library
            // of OTHER matches nothing, so every non-null field filters.
            List<LogicalFile> found = g.getCollection("sources").getLogicalFiles(new LogicalDependency("COPY1", null, null));
            assertEquals(1, found.size());
            LogicalFile file = found.get(0);
            assertEquals("app/cobol/prog.cbl", file.getFile());
            assertEquals("COB", file.getLanguage());
            assertTrue(file.isCICS() && !file.isSQL());
            // Dependencies come back in the order they were added to the replacing PROG.
            assertEquals(List.of(new LogicalDependency("COPY1", "SYSLIB", "COPY"), new LogicalDependency("GONE", null, "CALL")),
                    file.getLogicalDependencies());
            assertTrue(g.getCollection("sources").getLogicalFiles(new LogicalDependency("OLDCOPY", null, null)).isEmpty());
            assertTrue(g.getCollection("sources").getLogicalFiles(new LogicalDependency("COPY1", "OTHER", null)).isEmpty());
            BuildResult last = g.getLastBuildResult(2, 0);
            assertEquals("build-1", last.getLabel());
            // Each property name is listed once, in the order it was first set.
            assertEquals(List.of(":githash:app", "warning"), last.getPropertyNames());
            assertEquals("abc", last.getProperty(":githash:app"));
            assertEquals("w1", last.getProperty("warning"));
        }
        BuildGroup reopened = again.getBuildGroup(main);
        assertEquals("build-2", reopened.getLastBuildResult(2, 1).getLabel());
        // The failed build is found through main but not through the topic group.
        assertNull(topic.getLastBuildResult(2, 1));

        // The copy changes on its own: deleting PROG from preview leaves PROG in sources.
        reopened.copyCollection("sources", "preview").deleteLogicalFile("app/cobol/prog.cbl");
        assertEquals(1, reopened.getCollection("sources").getLogicalFiles(new LogicalDependency("COPY1", "SYSLIB", "COPY")).size());
        reopened.deleteCollection("preview");
        assertFalse(reopened.collectionExists("preview"));
    }
}
