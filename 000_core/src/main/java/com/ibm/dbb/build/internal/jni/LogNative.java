package com.ibm.dbb.build.internal.jni;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Logs the messages that native code passes back up through JNI.
 */
public class LogNative {

	private LogNative() {}

	/**
	 * Logs a native message at its level. The bytes are decoded with the default charset, the one
	 * the Java side uses for the strings it passes down. The level numbers are slf4j's own
	 * ({@link Level#toInt()}): 0 TRACE, 10 DEBUG, 20 INFO, 30 WARN, 40 ERROR; any other number logs
	 * at INFO. A null message logs nothing.
	 * 
	 * @param logger
	 *            The logger of the class whose native code sent the message
	 * @param message
	 *            The message bytes
	 * @param level
	 *            The level number
	 */
	public static void log(Logger logger, byte[] message, int level) {
		if (message == null)
			return;
		Level slf4jLevel = Level.INFO;
		for (Level candidate : Level.values()) {
			if (candidate.toInt() == level)
				slf4jLevel = candidate;
		}
		logger.atLevel(slf4jLevel).log(new String(message, Charset.defaultCharset()));
	}
}
