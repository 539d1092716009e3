package com.ibm.dbb.build.ext.buildprocess;

import com.ibm.dbb.StaticMemoryReset;
import com.ibm.dbb.metadata.cli.MetadataCLI;

import java.util.Arrays;

/**
 * Asynchronous build process calling Dependency Based Build's command interface
 */
public class DBBCommandProcess extends AbstractBuildProcess {

	/**
	 * Both static memory resets run before the CLI call, so static state left by an earlier
	 * command in this JVM is cleared first.
	 */
	@Override
	public void runProcess(String[] processCommand) {
		debug(String.format("+DBBCommandProcess.runProcess(%s)", Arrays.toString(processCommand)));
		
		// DBB Static Memory Reset
		StaticMemoryReset.reset();

		// DBB UCL Static Memory Reset
		com.ibm.dbb.task.internal.StaticMemoryReset.reset();

		MetadataCLI.main(processCommand);
	}

	public static void main(String[] args) {
		DBBCommandProcess process = new DBBCommandProcess();
		process.run(args);
	}

}
