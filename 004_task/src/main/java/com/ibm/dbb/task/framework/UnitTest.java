/*
 * Selects unit-test configuration files from the build's source list, creates the configuration,
 * report and recording libraries, and runs one batch test job per file. For each file it uploads
 * the file and its resolved playback recordings, builds JCL around a job card and a test
 * procedure, submits it and saves the job output. Unless preview mode is on, it then checks the
 * return code against maxRC and copies the report member back to a log file. loadProps must run
 * before every other step because it fills the fields they read. The context's COPIED_FILE_CACHE
 * keeps files from being uploaded twice in one build.
 */
package com.ibm.dbb.task.framework;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.CopyToHFS;
import com.ibm.dbb.build.CopyToPDS;
import com.ibm.dbb.build.CreatePDS;
import com.ibm.dbb.build.DBBConstants;
import com.ibm.dbb.build.JobExec;
import com.ibm.dbb.dependency.DependencyException;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.dependency.PhysicalDependency;
import com.ibm.dbb.dependency.SearchPathDependencyResolver;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.internal.TaskUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Per-run settings live in the fields below; they stay null until loadProps fills them at the
 * start of execute.
 */
public class UnitTest extends AbstractTask {
	/**
	 * The value under this key may be a single pattern string or a list of patterns.
	 */
	public final static String CONFIG_SOURCES = "configSources";
	/**
	 * Used when configSources is unset or is neither a String nor a List.
	 */
	private static final List<String> defaultConfigSources = Collections.singletonList("**.bzucfg");

	public final static String CONFIG_DS = "configDS";
	public final static String CONFIG_DS_SPACE = "configDSSpace";
	public final static String RECORDING_DS = "recordingDS";
	public final static String RECORDING_DS_SPACE = "recordingDSSpace";
	public final static String REPORT_DS = "reportDS";
	public final static String REPORT_DS_SPACE = "reportDSSpace";
	public final static String RECORDING_SEARCH = "recordingSearch";
	public final static String TEST_DS = "testDS";
	public final static String PROGRAM_DS = "programDS";
	public final static String JOB_PARM = "jobParm";
	public final static String USE_CODE_COVERAGE = "useCodeCoverage";
	public final static String CODE_COVERAGE_HOST = "codeCoverageHost";
	public final static String CODE_COVERAGE_PORT = "codeCoveragePort";
	public final static String CODE_COVERAGE_OPTIONS = "codeCoverageOptions";
	public final static String DEBUG_PARM = "debugParm";
	public final static String USE_DEBUG = "useDebug";
	public final static String LOG_ENCODING = "logEncoding";
	public final static String JOB_CARD = "jobCard";
	public final static String MAX_RC = "maxRC";
	public final static String USER_LIBRARY = "userLibrary";
	public final static String JOB_PROC = "jobProc";
	
	/**
	 * Sorted configuration files to test, taken from SOURCE_LIST by getBuildList.
	 */
	private List<String> buildList;
	private String configDS;
	private String configDSSpace;
	private String recordingDS;
	private String recordingDSSpace;
	private String reportDS;
	private String reportDSSpace;
	private String testDS;
	private String programDS;
	/**
	 * constructJcl unboxes these two flags, so loadProps must have set them before any JCL is
	 * built.
	 */
	private Boolean useCodeCoverage;
	private Boolean useDebug;
	private String logEncoding;
	private String jobProc;

	public UnitTest(BuildContext context, TaskVariables config) {
		super(context, config);
	}
	
	@Override
	public Integer execute() throws Exception {
		loadProps();
		
		// With nothing to test, the task returns 0 before any data set is created.
		if (buildList.isEmpty()) {
			if (logger.isInfoEnabled())
				System.out.println("> No files to process.");
			return 0;
		}

		// The libraries are created once, before the loop, because every test copies members into
		// them.
		createDatasets();

		// A failing test sets STATUS and returns normally, so the remaining files still run and
		// execute still returns 0.
		for (String file : buildList) {
			runUnitTest(file);
		}
		return 0;
	}
	
	protected void runUnitTest(String buildFile) throws BuildException, DependencyException, IOException {
		// Find member
		String member = CopyToPDS.createMemberName(buildFile);
		
		// Determine output directory
		String outputDirectory = context.getStringVariable("LOGS");
		verifyRequiredContextVariable(outputDirectory, "LOGS"); //$NON-NLS-1$
		
		// Get search path
		String recordingSearch = config.getStringFileVariable(RECORDING_SEARCH, buildFile);
		// The file-level value wins, then the task-level value. If neither is set, the default is
		// written into config and read back, so later files find it as a configured value.
		if (recordingSearch == null) {
			// No recordingSearch at file level and not set as a config variable
			config.setVariable(RECORDING_SEARCH, "search:[SYSPLAY:]${WORKSPACE}/?path=${APP_DIR_NAME}/**.rec");
			recordingSearch = config.getStringVariable(RECORDING_SEARCH);
		}
		logger.debug(RECORDING_SEARCH + ": {}", recordingSearch);
				
		// Save information that helps navigate to build file dependencies 
		SearchPathDependencyResolver dependencyResolver = new SearchPathDependencyResolver(recordingSearch);
		
		// Copy the config file to the configDS
		// Also copies corresponding recording files found by the dependencyResolver.
		copySourceFiles(buildFile, configDS, dependencyResolver);
		
		// Get recording dependency
		String workspace = context.getStringVariable("WORKSPACE"); //$NON-NLS-1$
		verifyRequiredContextVariable(workspace, "WORKSPACE"); //$NON-NLS-1$
		// The same resolver used for uploading supplies the logical dependencies of the
		// configuration file.
		LogicalFile lfile = dependencyResolver.getLogicalFile(buildFile, workspace);
		LogicalDependency recordingFile = null;
		// Only the first SYSPLAY dependency is referenced in the JCL. Other resolved recordings
		// are still uploaded by copySourceFiles.
		for (LogicalDependency lDep : lfile.getLogicalDependencies()) {
			if ("SYSPLAY".equals(lDep.getLibrary())) {
				recordingFile = lDep;
				break;
			}
		}
		
		// Get max allowed RC of the unit test
		Integer maxRC = config.getIntegerFileVariable(MAX_RC, buildFile, 4);
		logger.debug(MAX_RC + ": {}", maxRC);
		
		// Construct the JCL
		String jcl = constructJcl(member, buildFile, recordingFile, maxRC);
		logger.debug("JCL:\n" + jcl);
		
		// Run the Test
		System.out.println("> Executing unit test '" + buildFile + "'");
		JobExec unitTestJob = new JobExec().text(jcl);
		int rc = unitTestJob.execute();
		
		// Add build file to BUILD_LIST
		Set<String>buildList = context.getSetStringVariable("BUILD_LIST", new LinkedHashSet<String>());
		buildList.add(buildFile);

		// Save job output
		String fileName = new File(buildFile).getName();
		// Drops the extension, so "tests/ABC.bzucfg" becomes "ABC" and the log is
		// "unittest-ABC.jcl.log".
		int extIndex = fileName.lastIndexOf(".");
		if (extIndex != -1) {
			fileName= fileName.substring(0, extIndex);
		}
		File logFile = new File(outputDirectory, "unittest-" + fileName + ".jcl.log");
		unitTestJob.saveOutput(logFile, logEncoding);

		// Additional processing only done if not running in preview mode
		if (context.getBooleanVariable("IS_PREVIEW_MODE", false)) {
			logger.debug("Running in preview mode, evaluation of '{}' test result skipped.", buildFile);
			return;
		}
		
		// Check the rc and issue an error 
		if (rc > maxRC || rc < 0) {
			// Failed
			String errorMsg = "The unit test failed with RC="+rc+" for '" + buildFile + "'";
			System.out.println("> " + errorMsg);
			context.setVariable("STATUS", 1);
			if (getBuildResult() != null) {
				BuildResult buildResult = getBuildResult();
				buildResult.addProperty("error", errorMsg);
				buildResult.addAttachment("unittest-" + fileName + ".jcl.log", new FileInputStream(logFile));
			}
			// On failure the report copy is skipped.
			return;
		}	
		// Save unit test report
		File reportLogFile = new File(outputDirectory, "unittest-" + fileName + ".report.log");
		// The report member has the same name as the configuration member because addTestExecution
		// writes BZURPT to reportDS(member).
		new CopyToHFS().dataset(reportDS).member(member).file(reportLogFile).copyMode(DBBConstants.CopyMode.BINARY).copy();
		
		logger.debug("UnitTest Job {} completed with RC {}", unitTestJob.getSubmittedJobId(), rc);
	}

	/**
	 * The job is assembled in a fixed order: job card, BADRC step, test runner step, optional
	 * CEEOPTS, then the IFGOOD block. Code coverage takes precedence over debug, and debug is
	 * added only for user builds.
	 */
	protected String constructJcl(String member, String buildFile, LogicalDependency recordingFile, Integer maxRC) throws BuildException {
		String jobCard = config.getStringFileVariable(JOB_CARD, buildFile);
		verifyRequiredVariable(jobCard, "jobCard");
		logger.debug("jobCard: {}", jobCard);
		StringBuilder jclBuilder = new StringBuilder(jobCard); // $NON-NLS-1$
		jclBuilder.append("\n");
		jclBuilder.append("//*\n");
		addBadRcHandling(jclBuilder);
		addTestExecution(jclBuilder, member, buildFile, recordingFile);
		if (useCodeCoverage) {
			addCodeCoverage(jclBuilder, member, buildFile);
		} else if (useDebug && config.getBooleanVariable("userbuild", false)) {
			addDebug(jclBuilder, buildFile);
		}
		addGoodRcHandling(jclBuilder, maxRC);
		
		return jclBuilder.toString();
	}

	protected void addBadRcHandling(StringBuilder jclBuilder) {
		// The IEFBR14 step creates the &SYSUID..BADRC marker data set. It is deleted only if the
		// GOODRC step runs.
		jclBuilder.append("//BADRC   EXEC PGM=IEFBR14\n");
		jclBuilder.append("//DD        DD DSN=&SYSUID..BADRC,DISP=(MOD,CATLG,DELETE),\n");
		jclBuilder.append("//             DCB=(RECFM=FB,LRECL=80),UNIT=SYSALLDA,\n");
		jclBuilder.append("//             SPACE=(TRK,(1,1),RLSE)\n");
		jclBuilder.append("//*\n");
	}
	
	protected void addTestExecution(StringBuilder jclBuilder, String member, String buildFile, LogicalDependency recordingFile) throws BuildException {
		// The Test Execution
		jclBuilder.append("//* Action: Run Test Case...\n");
		// jobProc defaults to EQAPPLAY. The lines that follow pass the configuration member and
		// the load libraries as procedure symbolics.
		jclBuilder.append("//RUNNER EXEC PROC="+this.jobProc+",\n");
		jclBuilder.append("// BZUCFG="+configDS+"("+member+"),\n");
		jclBuilder.append("// BZUCBK="+testDS+",\n");
		jclBuilder.append("// BZULOD="+programDS+",\n");
		// Check for bzuExtra libraries.
		String userLibrary = config.getStringFileVariable(USER_LIBRARY, buildFile);
		// BZUEXTRA is emitted only when userLibrary is set for this file or task.
		if (userLibrary != null) {
			jclBuilder.append("// BZUEXTRA="+userLibrary+",\n");
		}
		logger.debug("userLibrary: {}", userLibrary);
		// When jobParm is not set, the PARM defaults to STOP=E,REPORT=XML.
		String bzuPlayParms = config.getStringFileVariable(JOB_PARM, buildFile, "STOP=E,REPORT=XML");
		logger.debug(JOB_PARM + ": {}", bzuPlayParms);
		jclBuilder.append("//  PARM=('"+bzuPlayParms+"')\n");
		// The recording member is the logical name of the SYSPLAY dependency. Without one, BZUPLAY
		// is a DUMMY DD so the step still runs.
		if (recordingFile != null) {
			jclBuilder.append("//REPLAY.BZUPLAY DD DISP=SHR, \n");
			jclBuilder.append("// DSN="+recordingDS+"("+recordingFile.getLname()+") \n");
		} else {
			// no recording dependency
			jclBuilder.append("//REPLAY.BZUPLAY DD DUMMY   \n");
		}
		jclBuilder.append("//REPLAY.BZURPT DD DISP=SHR,\n");
		jclBuilder.append("// DSN="+reportDS+"("+member+")\n");

	}

	protected void addCodeCoverage(StringBuilder jclBuilder, String member, String buildFile) throws BuildException {
		// Default LE settings and setup for code coverage
		String debugParm = config.getStringFileVariable(DEBUG_PARM, buildFile, "TEST(ERROR,,PROMPT,DBMDT:*)");
		logger.debug(DEBUG_PARM + ": {}", debugParm);
		String codeCoverageHost = config.getStringFileVariable(CODE_COVERAGE_HOST, buildFile);
		logger.debug(CODE_COVERAGE_HOST +": {}", codeCoverageHost);
		String codeCoveragePort = config.getStringFileVariable(CODE_COVERAGE_PORT, buildFile);
		logger.debug(CODE_COVERAGE_PORT +": {}", codeCoveragePort);
		String codeCoverageOptions = config.getStringFileVariable(CODE_COVERAGE_OPTIONS, buildFile);
		logger.debug(CODE_COVERAGE_OPTIONS + ": {}", codeCoverageOptions);
		
		jclBuilder.append("//CEEOPTS DD *                        \n");
		// The TCPIP&host%port TEST option is written only when both host and port are set and this
		// is not a user build. Otherwise the debugParm line is used.
		if (codeCoverageHost != null && codeCoveragePort != null &&
			// do not set for user builds
			!config.getBooleanVariable("userbuild", false)) {
			// need to add code coverage options
			jclBuilder.append("TEST(,,,TCPIP&"+codeCoverageHost+"%"+codeCoveragePort+":*)  \n");
		} else {
			jclBuilder.append(debugParm+"  \n");
		}
		jclBuilder.append("ENVAR(\n");
		if (codeCoverageOptions != null) {
			// The closing parenthesis of ENVAR is part of the string before splitting. For member
			// ABC the text starts "EQA_STARTUP_KEY=CC,ABC,t=ABC,i=ABC," followed by the options,
			// and lines longer than 72 characters are cut into slices.
			List<String> optionsParms = splitCCParms("\"EQA_STARTUP_KEY=CC,"+member+",t="+member+",i="+member+","+codeCoverageOptions+"\")");
			for (String optionParm : optionsParms) {
				jclBuilder.append(optionParm+"\n");
			}
		} else {
			// Without extra options the key is written as one line.
			jclBuilder.append("\"EQA_STARTUP_KEY=CC,"+member+",t="+member+",i="+member+"\")\n");
		}
		// Ends the inline CEEOPTS data.
		jclBuilder.append("/* \n");
	}
	
	/**
	 * Only a CEEOPTS TEST option is added. There is no ENVAR block as there is for code coverage.
	 */
	protected void addDebug(StringBuilder jclBuilder, String buildFile) throws BuildException {
		// Default LE settings and setup for inline debugging 
		String debugParm = config.getStringFileVariable(DEBUG_PARM, buildFile, "TEST(ERROR,,PROMPT,DBMDT:*)");
		logger.debug(DEBUG_PARM + ": {}", debugParm);
		jclBuilder.append("//CEEOPTS DD *                        \n");
		jclBuilder.append(debugParm+"  \n");
	}

	protected void addGoodRcHandling(StringBuilder jclBuilder, Integer maxRC) throws BuildException {
		jclBuilder.append("//*\n");
		// GOODRC runs only if earlier steps ended with RC at most maxRC. With maxRC 4, an RC of 8
		// leaves the BADRC marker in place.
		jclBuilder.append("//IFGOOD IF RC<=" + maxRC.toString() + " THEN\n");
		jclBuilder.append("//GOODRC  EXEC PGM=IEFBR14\n");
		// DISP=(MOD,DELETE,DELETE) removes the marker created by the BADRC step.
		jclBuilder.append("//DD        DD DSN=&SYSUID..BADRC,DISP=(MOD,DELETE,DELETE),\n");
		jclBuilder.append("//             DCB=(RECFM=FB,LRECL=80),UNIT=SYSALLDA,\n");
		jclBuilder.append("//             SPACE=(TRK,(1,1),RLSE)\n");
		jclBuilder.append("//       ENDIF\n");
	}
	
	/**
	 * Keeps the SOURCE_LIST entries that match the configSources patterns, then sorts them using
	 * the task configuration.
	 */
	protected List<String> getBuildList() throws BuildException {
		// Get buildList from the SOURCE_LIST
		Set<String> sourceList = context.getSetStringVariable("SOURCE_LIST");
		verifyRequiredContextVariable(sourceList, "SOURCE_LIST");
		
		Object sourcesObj = config.getVariable(CONFIG_SOURCES);
		List<String> sources;
		if (sourcesObj == null) {
			sources = defaultConfigSources;
		} else if (sourcesObj instanceof String) {
			logger.debug(CONFIG_SOURCES + ": {}", (String)sourcesObj);
			sources = Collections.singletonList((String)sourcesObj);
		} else if (List.class.isAssignableFrom(sourcesObj.getClass())) {
			sources = (List<String>)sourcesObj;
		} else {
			sources = defaultConfigSources;
		}

		// Patterns are applied to SOURCE_LIST, so only files already in this build are tested.
		List<String> trimmedFileList = TaskUtilities.trimFileList(sourceList, sources);
		List<String> sortedList = TaskUtilities.sortFileList(config, trimmedFileList);
		
		return sortedList;
	}

	/**
	 * Each data set name that is not configured gets an ${HLQ}-based default. The default is
	 * written into config and read back, like the recording search path.
	 */
	protected void loadProps() throws BuildException {
		// Get the config file list and complete any properties that need to be calculated
		buildList = getBuildList();
		
		configDS = config.getStringVariable(CONFIG_DS);
		if (configDS == null) {
			config.setVariable(CONFIG_DS, "${HLQ}.BZU.BZUCFG");
			configDS = config.getStringVariable(CONFIG_DS);
		}
		logger.debug(CONFIG_DS + ": {}", configDS);
		// Space settings default per library: 1,1 cylinders for configuration, 5,5 cylinders for
		// recordings, 200,40 tracks for reports.
		configDSSpace = config.getStringVariable(CONFIG_DS_SPACE, "cyl space(1,1)");
		logger.debug(CONFIG_DS_SPACE + ": {}", configDSSpace);

		recordingDS = config.getStringVariable(RECORDING_DS);
		if (recordingDS == null) {
			config.setVariable(RECORDING_DS, "${HLQ}.BZU.BZUPLAY");
			recordingDS = config.getStringVariable(RECORDING_DS);
		}
		logger.debug(RECORDING_DS + ": {}", recordingDS);
		recordingDSSpace = config.getStringVariable(RECORDING_DS_SPACE, "cyl space(5,5)");
		logger.debug(RECORDING_DS_SPACE + ": {}", recordingDSSpace);
		
		reportDS = config.getStringVariable(REPORT_DS);
		if (reportDS == null) {
			config.setVariable(REPORT_DS, "${HLQ}.BZU.BZURPT");
			reportDS = config.getStringVariable(REPORT_DS);
		}
		logger.debug(REPORT_DS + ": {}", reportDS);
		reportDSSpace = config.getStringVariable(REPORT_DS_SPACE, "tracks space(200,40)");
		logger.debug(REPORT_DS_SPACE + ": {}", reportDSSpace);
		
		testDS = config.getStringVariable(TEST_DS);
		if (testDS == null) {
			config.setVariable(TEST_DS, "${HLQ}.TEST.LOAD");
			testDS = config.getStringVariable(TEST_DS);
		}
		logger.debug(TEST_DS + ": {}", testDS);
				
		programDS = config.getStringVariable(PROGRAM_DS);
		if (programDS == null) {
			config.setVariable(PROGRAM_DS, "${HLQ}.LOAD");
			programDS = config.getStringVariable(PROGRAM_DS);
		}
		logger.debug(PROGRAM_DS + ": {}", programDS);
		
		useCodeCoverage = config.getBooleanVariable(USE_CODE_COVERAGE, false);
		logger.debug(USE_CODE_COVERAGE + ": {}", useCodeCoverage);
		
		useDebug = config.getBooleanVariable(USE_DEBUG, false);
		logger.debug(USE_DEBUG + ": {}", useDebug);
		
		// Job output is saved in the IBM-1047 EBCDIC code page unless logEncoding says otherwise.
		logEncoding = config.getStringVariable(LOG_ENCODING, "IBM-1047");
		logger.debug(LOG_ENCODING  + ": {}", logEncoding);
		
		jobProc = config.getStringVariable(JOB_PROC, "EQAPPLAY");
	}

	protected void createDatasets() throws BuildException {
		// Create config library
		String configOptions = "%s lrecl(27998) dsorg(PO) recfm(V,B) dsntype(library)";
		configOptions = String.format(configOptions, configDSSpace);
		createDataset(configDS, configOptions);
		
		// Create report library
		String reportOptions = "%s dsorg(PO) blksize(32760) lrecl(16383) recfm(v,b) dsntype(library)";
		reportOptions = String.format(reportOptions, reportDSSpace);
		createDataset(reportDS, reportOptions);
		
		// Create recording library
		String recordingOptions = "%s dsorg(PO) lrecl(256) recfm(F,B) blksize(32512) dsntype(library)";
		recordingOptions = String.format(recordingOptions, recordingDSSpace);
		createDataset(recordingDS, recordingOptions);

	}
	
	private void createDataset(String name, String options) throws BuildException  {
		logger.debug("Creating dataset '{}' with options '{}'", name, options);
		new CreatePDS(name, options).execute();
	}
	
	/**
	 * The configuration file goes to srcPDS and resolved recordings go to recordingDS in binary
	 * mode. Both are keyed in the cache by absolute path, so a recording shared by several tests
	 * is uploaded once per build.
	 */
	protected void copySourceFiles(String buildFile, String srcPDS, SearchPathDependencyResolver dependencyResolver) throws BuildException, DependencyException, IOException {
		Set<String> cache = context.getSetStringVariable("COPIED_FILE_CACHE"); // $NON-NLS-1$
		verifyRequiredContextVariable(cache, "COPIED_FILE_CACHE"); //$NON-NLS-1$
		 
		String workspace = context.getStringVariable("WORKSPACE"); //$NON-NLS-1$
		verifyRequiredContextVariable(workspace, "WORKSPACE"); //$NON-NLS-1$

		String buildFileAbsolute = TaskUtilities.getAbsolutePath(buildFile, workspace);
		// The member name is derived from the build file, the same way runUnitTest derives it for
		// BZUCFG and BZURPT.
		if (!cache.contains(buildFileAbsolute)) {
			logger.debug("Uploading source file '{}' to '{}({})'", buildFile, srcPDS, CopyToPDS.createMemberName(buildFile));
			new CopyToPDS().file(new File(buildFileAbsolute)).dataset(srcPDS).member(CopyToPDS.createMemberName(buildFile)).execute();
			cache.add(buildFileAbsolute);
		}

		// Copy each resolved dependency only once.
		List<PhysicalDependency> physicalDependencies = dependencyResolver.resolveDependencies(buildFile, workspace);
		for (PhysicalDependency physicalDependency : physicalDependencies) {
			// Unresolved dependencies are skipped and not uploaded.
			if (physicalDependency.isResolved() ) {
				String absDependencyPath = TaskUtilities.getAbsolutePath(physicalDependency.getFile(), physicalDependency.getSourceDir());
				if (!cache.contains(absDependencyPath)) {
					cache.add(absDependencyPath);
					// The member name comes from the dependency's file, and addTestExecution uses
					// the logical name of the SYSPLAY dependency to refer to this member.
					String memberName = CopyToPDS.createMemberName(physicalDependency.getFile());
					logger.debug("Uploading dependency '{}' to '{}({})'", physicalDependency.getFile(), recordingDS, memberName);
					new CopyToPDS().file(new File(absDependencyPath)).dataset(recordingDS).member(memberName).copyMode(DBBConstants.CopyMode.BINARY).execute();
				}
			}
		}
	}
	
	/**
	 * Splits the code coverage options into lines of at most 72 characters.
	 */
	private List<String> splitCCParms(String parms) {
		// An empty string gives an empty list because the loop condition fails at once.
		List<String> outParms = new ArrayList<String>();

		// The loop cuts fixed 72-character slices, so a 150-character string gives lines of 72, 72
		// and 6 characters.
		for (int chunk=0; chunk*72<parms.length(); chunk++) {
			int maxLength = parms.length()-chunk*72;
			if (maxLength > 72)
				maxLength = 72;
			outParms.add(parms.substring(chunk*72, (chunk*72)+maxLength));
		}

		return outParms;
	}

}
