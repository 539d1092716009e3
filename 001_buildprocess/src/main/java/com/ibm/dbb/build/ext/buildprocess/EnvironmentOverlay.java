/*
 * Temporarily overrides JVM system properties. setJVMProperty remembers each property's value from
 * before its first override, and close, through restore, reapplies or clears those values and then
 * forgets them.
 */
package com.ibm.dbb.build.ext.buildprocess;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentOverlay implements AutoCloseable {
	private Map<String, String> sysPropOriginals = new HashMap<String, String>();

	protected synchronized String setJVMProperty(String prop, String value) {
		if (value == null || value.isEmpty())
			return null;
		String previousValue = System.setProperty(prop, value);
		// Only the first override is recorded, so repeated sets still restore the value from
		// before the overlay.
		if (!sysPropOriginals.containsKey(prop))
			sysPropOriginals.put(prop, previousValue);
		return previousValue;
	}

	protected void restore() {
		for (Map.Entry<String, String> entry : sysPropOriginals.entrySet()) {
			if (entry.getValue() == null) {
				System.clearProperty(entry.getKey());
			} else {
				System.setProperty(entry.getKey(), entry.getValue());
			}
		}
		sysPropOriginals = new HashMap<String, String>();
	}

	@Override
	public void close() throws Exception {
		restore();
	}
}
