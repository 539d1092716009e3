package com.ibm.dbb.build.html;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.build.report.BuildReport;
import com.ibm.dbb.build.report.BuildReportFactory;
import com.ibm.dbb.build.report.records.BuildResultRecord;
import com.ibm.dbb.build.report.records.PropertiesRecord;

/**
 * Checks that HtmlTransformer turns a build report into one HTML page. The report can come from a
 * saved JSON file or from memory, and the page uses either the default theme and render script or
 * a caller's template whose placeholder comments are replaced. The report lives in
 * BuildReportFactory, so it is reset after each test. Without a report in memory, the transform
 * must fail and write no file.
 */
class HtmlTransformerTest {

    @TempDir
    Path dir;

    /**
     * The platform line separator, which the transformer puts around inserted content.
     */
    private final String nl = System.lineSeparator();

    @AfterEach
    void resetReport() {
        BuildReportFactory.reset();
    }

    /**
     * Turns a template part into a UTF-8 stream.
     */
    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportWithRecordsBecomesPageFromFileAndFromMemory() throws Exception {
        // createDefaultReport sets the factory's current report, so records added through
        // getBuildReport land in this same report.
        BuildReport report = BuildReportFactory.createDefaultReport();
        PropertiesRecord properties = new PropertiesRecord("DBB.BuildResultProperties");
        properties.addProperty("filesProcessed", "3");
        report.addRecord(properties);
        BuildResultRecord result = new BuildResultRecord();
        result.setGroup("app-main");
        result.setLabel("build.1");
        result.setUrl("http://localhost:9443/dbb/rest/buildResult/7");
        BuildReportFactory.getBuildReport().addRecord(result);
        File json = dir.resolve("BuildReport.json").toFile();
        // Saved after both records are added, so the file holds them all.
        report.save(json);

        File fromFile = dir.resolve("fromFile.html").toFile();
        // Null template, theme and script select the defaults; the report is read from the JSON
        // file.
        HtmlTransformer.getInstance().transform(json, null, null, null, fromFile, "UTF-8");
        File fromMemory = dir.resolve("fromMemory.html").toFile();
        report.generateHTML(fromMemory);

        for (File page : new File[] { fromFile, fromMemory }) {
            String html = Files.readString(page.toPath(), StandardCharsets.UTF_8);
            // No placeholder ending in _GO_HERE% may be left in the page.
            assertFalse(html.contains("_GO_HERE%"), html);
            assertTrue(html.contains(Utils.readFromPlugin(HtmlTransformer.DEFAULT_THEME, "UTF-8")));
            assertTrue(html.contains(Utils.readFromPlugin(HtmlTransformer.DEFAULT_RENDER, "UTF-8")));
            for (String shown : new String[] { "\"PROPERTIES\"", "\"DBB.BuildResultProperties\"", "\"filesProcessed\":\"3\"",
                    "\"BUILD_RESULT\"", "\"group\":\"app-main\"", "\"label\":\"build.1\"",
                    "\"url\":\"http://localhost:9443/dbb/rest/buildResult/7\"" }) {
                assertTrue(html.contains(shown), shown);
            }
        }
        // toString gives exactly the saved JSON, so both pages render the same data.
        assertEquals(Files.readString(json.toPath(), StandardCharsets.UTF_8), report.toString());
    }

    @Test
    void transformWithoutReportInMemoryFails() {
        TransformerException e = assertThrows(TransformerException.class, () -> HtmlTransformer.getInstance()
                .transform(null, null, null, null, dir.resolve("none.html").toFile(), "UTF-8"));
        // The message sits on the cause, and no output file is created on failure.
        assertEquals("No Build Report in memory to load.", e.getCause().getMessage());
        assertFalse(dir.resolve("none.html").toFile().exists());
    }

    @Test
    void placeholdersAreReplacedWithTheirCommentsAndMissingStylesFallBackToDefault() throws Exception {
        // An empty report serializes as {"records":[]}, as the expected page shows.
        BuildReportFactory.createDefaultReport();
        File page = dir.resolve("page.html").toFile();
        // Each placeholder comment is replaced as a whole. The inserted content goes on its own
        // lines, between line separators.
        HtmlTransformer.getInstance().transform(null,
                text("<style><!-- %CSS_STYLES_GO_HERE% --></style><!-- %BR_JSON_DATA_GO_HERE% -->"
                        + "<script>/* %RENDER_SCRIPT_GO_HERE% */</script>"),
                null, text("render();"), page, "UTF-8");

        // The css argument was null, so the default theme fills the style block, while the given
        // script fills the render placeholder.
        String css = Utils.readFromPlugin(HtmlTransformer.DEFAULT_THEME, "UTF-8");
        assertEquals("<style>" + nl + css + nl + "</style>" + nl + "{\"records\":[]}" + nl + "<script>" + nl + "render();"
                + nl + "</script>", Files.readString(page.toPath(), StandardCharsets.UTF_8));
    }
}
