package com.ibm.dbb.build.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import com.ibm.dbb.build.BuildProperties;

/**
 * File, stream and naming helpers shared by the parts.
 */
public class Utils {

    private Utils() {}

    /**
     * Reads the whole stream as text in the default encoding, or returns null for a null stream. The stream is
     * left open.
     */
    public static String readFromStream(InputStream is) throws IOException {
        return readFromStream(is, retrieveEncoding());
    }

    /**
     * Reads the whole stream as text in the given encoding, or returns null for a null stream. The stream is
     * left open.
     */
    public static String readFromStream(InputStream is, String encoding) throws IOException {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        is.transferTo(bytes);
        return bytes.toString(Charset.forName(encoding));
    }

    /**
     * Reads a resource of the class path, given by its absolute name (for example
     * "/com/ibm/dbb/build/html/templates/BuildReport.html"), as text in the given encoding.
     */
    public static String readFromPlugin(String resource, String encoding) throws IOException {
        try (InputStream is = Utils.class.getResourceAsStream(resource)) {
            if (is == null) {
                throw new IOException(Messages.getMessage("Utils_RESOURCE_NOT_FOUND", resource));
            }
            return readFromStream(is, encoding);
        }
    }

    /**
     * Writes the content to the file in the given encoding, creating its parent directories, and tags the file
     * with that encoding.
     */
    public static void createFile(File file, String content, String encoding) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), content, Charset.forName(encoding));
        tagFile(file.getAbsolutePath(), encoding);
    }

    /**
     * Returns the default encoding of files and logs: the JVM's default charset.
     */
    public static String retrieveEncoding() {
        return Charset.defaultCharset().name();
    }

    /**
     * Returns the encoding a file is tagged with. File tags exist only on z/OS UNIX, which this build does not
     * reach, so it is the default encoding.
     */
    public static String retrieveHFSEncoding(File file) throws IOException {
        return retrieveEncoding();
    }

    /**
     * Returns the file name's extension without the dot, or "" when there is none.
     */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot == -1 ? "" : fileName.substring(dot + 1);
    }

    /**
     * Returns the logical name of a file: its base name upper-cased, with only the last extension removed
     * ("src/cobol/epsmort.cbl" gives "EPSMORT").
     */
    public static String createLogicalName(String file) {
        String name = new File(file).getName().toUpperCase();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * Tags a file with its text encoding (null: the default one) when the build property dbb.file.tagging is
     * true. Tags exist only on z/OS UNIX; elsewhere this does nothing.
     */
    public static void tagFile(String path, String encoding) throws IOException {
        if (!"z/OS".equals(System.getProperty("os.name")) || !"true".equals(BuildProperties.getProperty("dbb.file.tagging"))) {
            return;
        }
        Process chtag = new ProcessBuilder("chtag", "-tc", encoding == null ? retrieveEncoding() : encoding, path)
                .inheritIO().start();
        try {
            if (chtag.waitFor() != 0) {
                throw new IOException(Messages.getMessage("Utils_TAGGING_ERROR", path));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
