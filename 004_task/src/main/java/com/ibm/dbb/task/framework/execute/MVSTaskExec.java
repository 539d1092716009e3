/*
 * Runs a wrapped MVSExec step and then records link-edit dependencies of the load modules it
 * produced as outputs of the current build group. execute() runs the MVS step first and then
 * scans, and it returns the step's return code unchanged. Scanning is skipped when there is no
 * scan list, when the build runs in preview mode, or when the context holds no BUILD_GROUP. Each
 * DD statement whose DSN is in the scan list is scanned with a LinkEditScanner. The result is then
 * tagged with the build file's language and its CICS, SQL, DLI and MQ settings.
 */
package com.ibm.dbb.task.framework.execute;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.DDStatement;
import com.ibm.dbb.build.IExecute;
import com.ibm.dbb.build.MVSExec;
import com.ibm.dbb.dependency.LinkEditScanner;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.framework.LanguageTask;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MVSTaskExec implements IExecute {
	TaskVariables config;
	MVSExec mvsExec;
	List<String> scanList;
	String buildFile;

	/**
	 * Log calls go to the LanguageTask logger category rather than one named for this class.
	 */
	private static Logger logger = LoggerFactory.getLogger(LanguageTask.class);

	protected MVSTaskExec(TaskVariables config, MVSExec mvsExec, List<String> scanList) throws BuildException {
		this.config = config;
		this.mvsExec = mvsExec;
		this.scanList = scanList;
		// The build file is read once, when the object is built; every later scan uses this value.
		this.buildFile = config.getStringVariable("FILE");
	}

	@Override
	public int execute() throws BuildException {
		// Execute MVS Exec script
		int rc = mvsExec.execute();

		// To help with impact analysis, scan link edit steps for data set members
		saveStaticLinkDependencies();
		// The scan runs whatever rc the step returned; if the scan throws, the exception replaces
		// this return code.
		return rc;
	}

	/*
	 * Scans the load modules of the DD statements listed in the scan list to generate
	 * 'static' dependencies between the build file and host resources.
	 */
	private void saveStaticLinkDependencies() throws BuildException {
		if (this.scanList == null) {
			return;
		}

		// Get build context data
		BuildContext context = config.getBuildContext();

		// In preview mode no dependency metadata is written.
		if (context != null && context.getBooleanVariable("IS_PREVIEW_MODE", false)) {
			return;
		}

		BuildGroup buildGroup = null;
		if (context != null) {
			buildGroup = context.getBuildGroup("BUILD_GROUP");
		}

		// Quick return if not generating metadata
		if (buildGroup == null) {
			return;
		}

		// A DSN that appears on several DD statements is scanned and added once for each of them.
		for (DDStatement dd : mvsExec.getDDStatements()) {
			String dsn = dd.getDsn();
			if (dsn != null && this.scanList.contains(dsn)) {
				LinkEditScanner scanner = new LinkEditScanner();
				// The context is non-null here, because a build group was found only through it.
				String linkEditExcludeFilter = context.getStringVariable("LINK_EDIT_EXCLUDE_FILTER");

				if (linkEditExcludeFilter != null) {
					scanner.setExcludeFilter(linkEditExcludeFilter);
				}
				if (logger.isInfoEnabled()) {
					// The message is printed to standard output, but only when the logger has info
					// level enabled.
					System.out.format("  > Scanning load module %s%n", dsn);
				}
				LogicalFile scannerLogicalFile;
				try {
					scannerLogicalFile = scanner.scan(buildFile, dsn);
					logger.trace("Logical file from link edit scanner: {}", scannerLogicalFile);
				} catch (IOException e) {
					throw new BuildException("Error: Failed to scan load module '" + dsn + "' for file '" + buildFile + "'.", e);
				}

				// These attributes come from the per-file variables of the build file, not from
				// the load module.
				scannerLogicalFile.setLanguage(config.getStringFileVariable("LANGUAGE", buildFile));
				scannerLogicalFile.setCICS(config.getBooleanFileVariable("IS_CICS", buildFile));
				scannerLogicalFile.setSQL(config.getBooleanFileVariable("IS_SQL", buildFile));
				scannerLogicalFile.setDLI(config.getBooleanFileVariable("IS_DLI", buildFile));
				scannerLogicalFile.setMQ(config.getBooleanFileVariable("IS_MQ", buildFile));

				// Store logical file in the outputs collection
				buildGroup.getCollection("outputs").addLogicalFile(scannerLogicalFile);
			}
		}
	}

	public MVSExec getMvsExec() {
		return mvsExec;
	}
}
