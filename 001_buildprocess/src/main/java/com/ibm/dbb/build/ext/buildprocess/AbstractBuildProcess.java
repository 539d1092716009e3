package com.ibm.dbb.build.ext.buildprocess;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the build processes: run hands the command to the subclass's runProcess and reports a
 * failure of it in the log, so the JVM that runs the processes lives on.
 */
public abstract class AbstractBuildProcess {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Runs one command of this process.
	 * 
	 * @param processCommand
	 *            The command and its arguments
	 */
	public abstract void runProcess(String[] processCommand);

	/**
	 * Runs the command through runProcess; an exception it throws is logged as an error, not
	 * passed on.
	 * 
	 * @param args
	 *            The command and its arguments
	 */
	public void run(String[] args) {
		debug(String.format("+AbstractBuildProcess.run(%s)", Arrays.toString(args)));
		try {
			runProcess(args);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Writes a trace message at debug level to the logger of the process's class.
	 * 
	 * @param message
	 *            The trace message
	 */
	protected void debug(String message) {
		logger.debug(message);
	}
}
