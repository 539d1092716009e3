package com.ibm.dbb.build.ext.buildprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Checks that an EnvironmentOverlay sets system properties while it is open. When closed, it must
 * put back each property's value from before the first change, clearing a property that was unset
 * before.
 */
class EnvironmentOverlayTest {

	/** Overlays the given properties for as long as it is open. */
	static class PropertiesOverlay extends EnvironmentOverlay {
		PropertiesOverlay(Map<String, String> properties) {
			// Each entry goes through setJVMProperty, the same path as a direct call.
			properties.forEach(this::setJVMProperty);
		}
	}

	@Test
	void setsPropertiesAndRestoresTheOriginalsOnClose() throws Exception {
		System.setProperty("overlay.set", "original");
		System.setProperty("overlay.kept", "kept");
		System.clearProperty("overlay.unset");
		try (PropertiesOverlay overlay = new PropertiesOverlay(
				Map.of("overlay.set", "first", "overlay.unset", "new", "overlay.kept", ""))) {
			// Setting the same key twice must not make close restore first instead of original.
			overlay.setJVMProperty("overlay.set", "second");
			assertEquals("second", System.getProperty("overlay.set"));
			assertEquals("new", System.getProperty("overlay.unset"));
			// An empty value leaves the existing property as it was.
			assertEquals("kept", System.getProperty("overlay.kept"));
		}
		assertEquals("original", System.getProperty("overlay.set"));
		assertNull(System.getProperty("overlay.unset"));
		assertEquals("kept", System.getProperty("overlay.kept"));
	}
}
