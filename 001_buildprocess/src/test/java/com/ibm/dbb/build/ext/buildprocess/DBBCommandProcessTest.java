package com.ibm.dbb.build.ext.buildprocess;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DBBCommandProcessTest {

	@TempDir
	Path dir;

	@Test
	void runsTheSameBuildTwiceInOneJvm() throws Exception {
		try (Stream<Path> files = Files.walk(Paths.get("example"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, dir.resolve(Paths.get("example").relativize(file).toString()), REPLACE_EXISTING);
			}
		}
		try (EnvironmentOverlay overlay = new EnvironmentOverlay()) {
			overlay.setJVMProperty("user.dir", dir.resolve("hello").toString());
			overlay.setJVMProperty("DBB_BUILD", dir.resolve("build").toString());
			overlay.setJVMProperty("zos.standin.root", dir.resolve("zos").toString());
			String first = build();
			assertTrue(first.contains("Task: Finish") && first.contains("Build Status : CLEAN"), first);
			assertEquals(first, build());
		}
	}

	/** The output of one `dbb build full`, with the digits of times and labels masked. */
	private static String build() throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try (PrintStream capture = new PrintStream(captured, true)) {
			System.setOut(capture);
			DBBCommandProcess.main(new String[] { "build", "full" });
		} finally {
			System.setOut(out);
		}
		return captured.toString().replaceAll("\\d+", "0");
	}
}
