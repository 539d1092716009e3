package com.ibm.dbb.build.ext.buildprocess;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.dbb.task.framework.Evaluate;

/**
 * Runs two full builds of the example application in one JVM and checks that nothing of the first
 * reaches the second. The example tree is copied into a temp folder, and an overlay points the
 * build there through system properties and restores them when closed. Standard output is captured
 * to read each build's log. Two probes show whether state was reset: the stored sources collection
 * and the condition engine field, read by reflection.
 */
public class DBBCommandProcessTest {

	@TempDir
	Path dir;

	/**
	 * The first build excludes HELLO.cbl from scanning and evaluates a condition; the second, without the override,
	 * must scan HELLO.cbl again (the core reset) with a new condition engine (the framework's reset).
	 */
	@Test
	void secondBuildInOneJvmStartsWithoutTheFirstOnesState() throws Exception {
		// Files.walk yields the root first and parents before children, so each directory exists
		// before files are copied into it. REPLACE_EXISTING lets the root copy replace the empty
		// temp dir.
		try (Stream<Path> files = Files.walk(Paths.get("example"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, dir.resolve(Paths.get("example").relativize(file).toString()), REPLACE_EXISTING);
			}
		}
		// A config whose excludeFileList is empty by default and holds HELLO.cbl only when
		// LIFECYCLE equals full.
		Files.writeString(dir.resolve("build/exclude.yaml"), String.join("\n", "version: 1.0.1", "application:",
				"  tasks:", "    - task: ScannerInit", "      variables:", "        - name: excludeFileList",
				"          value: []", "          select:", "            - condition: ${LIFECYCLE} == 'full'",
				"              value: ['**/HELLO.cbl']", ""));
		try (EnvironmentOverlay overlay = new EnvironmentOverlay()) {
			// These three properties point the build at the copied tree; closing the overlay
			// restores their earlier values.
			overlay.setJVMProperty("user.dir", dir.resolve("hello").toString());
			overlay.setJVMProperty("DBB_BUILD", dir.resolve("build").toString());
			overlay.setJVMProperty("zos.standin.root", dir.resolve("zos").toString());
			String first = build("full", "--config", "exclude.yaml");
			// With HELLO.cbl excluded, no SYSLIB dependency is stored in sources. The build output
			// serves as the failure message.
			assertFalse(sources().contains("\"library\" : \"SYSLIB\""), first);
			Object engine = engine();
			assertNotNull(engine);
			String second = build("full");
			// The same lifecycle without the extra config uses the default empty exclude list, so
			// HELLO.cbl is scanned again and its SYSLIB dependency appears.
			assertTrue(second.contains("Build Status : CLEAN") && sources().contains("\"library\" : \"SYSLIB\""), second);
			// A different instance shows that Evaluate's static engine was rebuilt between the
			// builds.
			assertNotSame(engine, engine());
		}
	}

	/** The output of one `dbb build`. */
	private static String build(String... args) throws IOException {
		// System.out is swapped for a buffer during the one call and restored in finally, even if
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try (PrintStream capture = new PrintStream(captured, true)) {
			System.setOut(capture);
			DBBCommandProcess.main(Stream.concat(Stream.of("build"), Stream.of(args)).toArray(String[]::new));
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	private String sources() throws IOException {
		try (Stream<Path> files = Files.walk(dir.resolve(".metadata"))) {
			// The sources collection file is looked for anywhere under .metadata; get fails the
			// test if none is found.
			return Files.readString(files.filter(file -> file.endsWith("collections/sources.json")).findFirst().get());
		}
	}

	/** The condition engine Evaluate keeps between evaluations. */
	private static Object engine() throws ReflectiveOperationException {
		// The field is static, hence get(null).
		Field field = Evaluate.class.getDeclaredField("jexlEngine");
		field.setAccessible(true);
		return field.get(null);
	}
}
