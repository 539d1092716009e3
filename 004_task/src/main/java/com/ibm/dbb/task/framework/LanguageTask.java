package com.ibm.dbb.task.framework;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.CreatePDS;
import com.ibm.dbb.build.MVSJob;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.dependency.DependencyException;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.dependency.SearchPathDependencyResolver;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskConstants;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.configuration.ConfigurationException;
import com.ibm.dbb.task.internal.TaskUtilities;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.model.ILanguageModel;
import com.ibm.dbb.task.model.LanguageModel;
import com.ibm.dbb.task.model.ModelUtils;
import com.ibm.dbb.task.model.StepModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates all the configuration required to encapsulate the logic to build
 * a list pf file for a programming language. The LanguageTask will create the
 * required datasets and execute the steps. Cumulative return codes and output
 * information will be stored within each step.
 */
public class LanguageTask extends AbstractTask {

	private static Logger logger = LoggerFactory.getLogger(LanguageTask.class);

	/** language model (immutable language definition read from the configuration) */
	ILanguageModel model;

	/** current build context */
	BuildContext context;

	/** accumulation of all variable definitions in effect for this task */
	TaskVariables config;

	/** the last build file being built */
	private String buildFile;

	private static final String CONTINUE_ON_ERROR = "continueOnError";
	private static final String SUBSYSTEM_SEARCH_PATH = "subsystemSearchPath";

	/**
	 * Constructor.
	 * 
	 * @param model container for all properties
	 * @param context current build context
	 * @param config complete set of variable definitions in effect for this task
	 */
	public LanguageTask(LanguageModel model, BuildContext context, TaskVariables config) {
		super(context, config);

		this.context = context;
		this.config = config;
		// The model is wrapped in a LanguageModel proxy built over config, and every model read
		// below goes through that proxy rather than the raw definition.
		this.model = (ILanguageModel) ModelUtils.proxyObject(model, LanguageModel.class, config);
	}

	/**
	 * Build the files for the input language
	 * 
	 * @return Integer return code for the task
	 * 
	 * @throws BuildException if an error occurs while resolving variables or executing the task
	 */
	@Override
	public Integer execute() throws BuildException, ConfigurationException, IOException {
		// compile the set of file to build for this language.
		List<String> sourceList = new ArrayList<String>();
		// SOURCE_LIST may be unset; the list then stays empty and the task ends with -1 below.
		if (context.getSetStringVariable("SOURCE_LIST") != null)
			sourceList.addAll(context.getSetStringVariable("SOURCE_LIST"));

		// reduce the sourceList to the set of files that will be processed for this
		// language
		List<String> trimmedFileList = TaskUtilities.trimFileList(sourceList, model.getForFiles());

		// if no files for this language, return;
		if (trimmedFileList.size() == 0) {
			if (logger.isInfoEnabled()) {
				System.out.format("Language: %s%n", model.getName());
				System.out.format("> %s%n", ZBuilderMessages.getMessage("LanguageTask_NO_BUILDABLE_FILES", model.getName()));
			}
			// -1 means no file matched this language, which keeps it apart from 0 (all built) and
			// 1 (a failure).
			return -1;
		} else {
			System.out.format("Language: %s%n", model.getName());
			if (model.getComment() != null) {

				System.out.format("> %s%n", config.replaceReferences(model.getComment()));
			}

		}
		logger.debug("Trimmed base file from '{}' to '{}'", model.getForFiles(), trimmedFileList);

		// sort the build list for this language
		List<String> buildFiles = TaskUtilities.sortFileList(config, trimmedFileList);
		logger.debug("Sorted build list from '{}' to '{}'", trimmedFileList, buildFiles);

		// create the datasets
		for (LanguageModel.Dataset datasetModel : model.getDatasets()) {
			// Each dataset is proxied over config the same way, so its name and options are read
			// through the variables in effect.
			LanguageModel.IDataset iDataset = (LanguageModel.IDataset) ModelUtils.proxyObject(datasetModel, LanguageModel.Dataset.class, config);
			String name = iDataset.getName();
			String options = iDataset.getOptions();
			// All datasets are created before any file is built, since the steps run against them.
			new CreatePDS(name, options).execute();
			logger.debug("Created dataset '{}' with options '{}'", name, options);
		}

		// process the build list, reporting the different return codes
		Set<String> buildList = context.getSetStringVariable("BUILD_LIST", new LinkedHashSet<String>());
		boolean clean = true;
		for (String buildFile : buildFiles) {
			// Held in a field because step conditions are evaluated with getBuildFile(), which
			// must return the file now being built.
			this.buildFile = buildFile;
			// first add the file to the BUILD_LIST
			buildList.add(buildFile);

			// execute the steps
			System.out.println(String.format("> Building '%s'", buildFile));
			// The file is already in BUILD_LIST here, so a file whose steps fail is still
			// recorded.
			int rc = executeSteps(buildFile);

			// check the return code
			if (rc != 0) {
				clean = false;
				// continueOnError defaults to true. Only when it is false does the first failing
				// file stop the loop, storing STATUS 1 and the BUILD_LIST built so far.
				if (!config.getBooleanVariable(CONTINUE_ON_ERROR, true)) {
					context.setVariable("STATUS", 1);
					context.setVariable("BUILD_LIST", buildList);
					return 1;
				}
			}
		}

		// prepare return values
		context.setVariable("BUILD_LIST", buildList);
		if (clean)
			return 0;
		else {
			// STATUS is only ever set to 1 here; a clean run leaves any earlier value untouched.
			context.setVariable("STATUS", 1);
			return 1;
		}
	}

	private int executeSteps(String buildFile) throws BuildException, IOException {
		// set the various variables for e step conditional logic
		LogicalFile lfile = null;
		// propagate the user build debug and error prefix options to the variables
		if (getCommandLine() != null) {
			// The command-line options are copied into config again for every build file.
			if (getCommandLine().hasOption(TaskConstants.OPTION.USER_BUILD.DEBUG)) {
				config.setVariable(TaskConstants.OPTION.USER_BUILD.DEBUG.getLongOpt(), true);
			}
			if (getCommandLine().hasOption(TaskConstants.OPTION.USER_BUILD.ERROR_PREFIX)) {
				config.setVariable(TaskConstants.OPTION.USER_BUILD.ERROR_PREFIX.getLongOpt(), getCommandLine()
						.getOptionValue(TaskConstants.OPTION.USER_BUILD.ERROR_PREFIX));
			}
		}
		// The subsystem search path is looked up per build file; when it is null, no subsystem
		// resolution is done.
		String searchPath = config.getStringFileVariable(SUBSYSTEM_SEARCH_PATH, buildFile);
		if (searchPath != null) {
			// resolve subsystems using the subsystem search path
			SearchPathDependencyResolver dependencyResolver = new SearchPathDependencyResolver(searchPath);
			try {
				lfile = dependencyResolver.resolveSubsystems(buildFile, context.getStringVariable("WORKSPACE"));
			} catch (DependencyException e) {
				throw new BuildException("Failed to resolve dependencies of file '" + buildFile + "' " + e.getMessage());
			}
		} else {
			lfile = SearchPathDependencyResolver.getLogicalFile(buildFile, context.getStringVariable("WORKSPACE"));
		}

		// These variables are overwritten for every file before any step runs, so step conditions
		// and options see the current file. For example, FILE 'src/a.cbl' gives FILE_NAME 'a.cbl'.
		config.setVariable("LOGICAL_FILE", lfile);
		String file = lfile.getFile();
		String fileName = new File(file).getName();
		String filePath = TaskUtilities.getAbsolutePath(file, context.getStringVariable("WORKSPACE"));
		config.setVariable("FILE", file);
		config.setVariable("FILE_NAME", fileName);
		config.setVariable("FILE_PATH", filePath);
		config.setVariable("FILE_DIR", new File(filePath).getParent());
		config.setVariable("FILE_EXT", Utils.getFileExtension(fileName));
		config.setVariable("LANGUAGE", lfile.getLanguage());
		config.setVariable("MEMBER", lfile.getLname());
		config.setVariable("IS_CICS", lfile.isCICS());
		config.setVariable("IS_DLI", lfile.isDLI());
		config.setVariable("IS_MQ", lfile.isMQ());
		config.setVariable("IS_SQL", lfile.isSQL());
		logger.trace("Variables for buildfile='{}': " + "{}='{}' {}='{}' {}='{}' {}='{}' {}='{}' {}='{}'",
			lfile.getFile(), "LANGUAGE", lfile.getLanguage(), "MEMBER", lfile.getLname(), "IS_CICS", lfile.isCICS(), "IS_DLI",
			lfile.isDLI(), "IS_MQ", lfile.isMQ(), "IS_SQL", lfile.isSQL());

		// set up
		MVSJob job = new MVSJob();
		// The job is started once per file and stopped however its steps end.
		job.start();

		// process each step
		try {
			for (StepModel stepModel : model.getSteps()) {
				// set the step variable
				config.setVariable("STEP", stepModel.getName());
				logger.debug("Variable STEP='{}'", stepModel.getName());

				// construct a task to execute the step
				Step step = new Step(this, stepModel);

				// if defined, evaluate the condition to determine if the step should execute
				if (step.getCondition() != null && !Evaluate.eval(config, getBuildFile(), step.getCondition())) {
					logger.debug("Skipping step {} as conditional {} not satisfied.", step.getName(), step.getCondition());
					continue;
				}

				// if defined, print the comment
				if (step.getComment() != null) {
					System.out.println(String.format("> Step '%s'", step.getName()));
					System.out.println(String.format(">> %s", step.getComment()));
				}

				// execute the step, setting the RC for conditional evaluation
				int rc = step.execute();
				// RC holds the latest step result, and a variable named after the step keeps that
				// step's result for conditions in later steps.
				config.setVariable("RC", step.getRc());
				logger.debug("Variable RC='{}'", step.getRc());
				config.setVariable(step.getName(), step.getRc());
				logger.debug("Variable {}='{}'", step.getName(), step.getRc());

				// compare the step rc to the maximum RC is defined
				Integer maxRc = step.getMaxRC();
				// A null maxRC means no limit, and rc equal to maxRC still passes. Exceeding it skips
				// the remaining steps for this file.
				if (maxRc != null && rc > maxRc) {
					// print a message
					System.out.println(String.format(
						"> %s",
						ZBuilderMessages.getMessage("LanguageTask_STEP_EXCEEDED_MAX_RC", step.getName(), rc, buildFile,
							maxRc)));

					return 1;
				}
			}
		} finally {
			// clean up
			config.prepare();
			job.stop();
		}
		return 0;
	}

	public BuildContext getContext() {
		return context;
	}

	public TaskVariables getConfig() {
		return config;
	}

	public String getBuildFile() {
		return buildFile;
	}

}
