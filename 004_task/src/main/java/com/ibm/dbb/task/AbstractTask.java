package com.ibm.dbb.task;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.task.internal.ZBuilderMessages;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class from which to implement new Tasks that will run in the ZBuilder
 * TaskFramework & Orchestrator.
 */
public abstract class AbstractTask {

	/** The BuildContext that this Task will be run in. */
	protected BuildContext context;
	
	/** 
	 * The configuration for the Task. This will be used in the TaskVariables
	 *  object for variable lookups.
	 */
	protected TaskVariables config;
	
	/** Logger for displaying information to the console. */
	protected Logger logger;
	
	
	/**
	 * Default constructor which sets the provided BuildContext and Configuration and
	 * sets up the Task's logger.
	 * 
	 * @param   context - The BuildContext to set.
	 * @param   config - The Configuration to set.
	 */
	public AbstractTask(BuildContext context, TaskVariables config) {
		// Stores the references without null checks. A null context only fails later, when one of
		// the getters below dereferences it.
		this.context = context;
		this.config = config;
		
		// get the appropriate logger
		logger = LoggerFactory.getLogger(this.getClass());
	}
	
	
	/**
	 * Call this Task's behavior.
	 * 
	 * @return   0 if the Task executed successfully, else a non-zero return
	 *           code.
	 * @throws   Exception on any Exception occurring in the implementing Task.
	 */
	public abstract Integer execute() throws Exception;
	
	
	/**
	 * Verify that a required variable is present in the provided object.
	 * 
	 * @throws   BuildException if the variable is not present.
	 */
	public void verifyRequiredVariable(Object variable, String varName) throws BuildException {
		if (variable == null) {
			// The message carries the concrete subclass's simple name, so the error points at the
			// task that was missing the variable.
			throw new BuildException(ZBuilderMessages.getMessage("Task_MISSING_VARIABLE", getClass().getSimpleName(), varName));
		}
	}
	
	
	/**
	 * Verify that a required context variable is present in the provided object.
	 * 
	 * @throws   BuildException if the variable is not present.
	 */
	public void verifyRequiredContextVariable(Object variable, String varName) throws BuildException {
		if (variable == null) {
			throw new BuildException(ZBuilderMessages.getMessage("Task_MISSING_CONTEXT_VARIABLE", getClass().getSimpleName(), varName));
		}
	}
	
	
	/**
	 * Verify that a required command line option is present in the passed in variable, which
	 * should be obtained from the TaskVariables object.
	 * 
	 * @throws   BuildException if the variable passed in is not present.
	 */
	public void verifyRequiredOption(Object variable, Option option) throws BuildException {
		// Every option in TaskConstants.OPTION is built with a null short name, so the long name
		// is the one that can be printed. The short name is only a fallback for options defined
		// without a long name. option must be non-null even when the variable is present, because
		// it is dereferenced before the null check.
		String optionName = option.getLongOpt();
		if (optionName == null) {
			optionName = option.getOpt();
		}
		
		if (variable == null) {
			throw new BuildException(ZBuilderMessages.getMessage("Task_MISSING_CLI_OPTION", getClass().getSimpleName(), optionName));
		}
	}
	
	
	/** Get the command line object from the BuildContext. This is shorthand for a common operation. */
	public CommandLine getCommandLine() throws BuildException {
		// Reads the entry stored under TaskConstants.COMMAND_LINE. Renaming that constant moves
		// the key for every task at once.
		return context.getCommandLine(TaskConstants.COMMAND_LINE);
	}
	
	
	/** Get the BuildGroup from the BuildContext. This is shorthand for a common operation. */
	public BuildGroup getBuildGroup() throws BuildException {
		// Uses the same BuildContext key convention as getCommandLine, under
		// TaskConstants.BUILD_GROUP.
		return context.getBuildGroup(TaskConstants.BUILD_GROUP);
	}


	/** Get the BuildResult from the BuildContext. This is shorthand for a common operation. */
	public BuildResult getBuildResult() throws BuildException {
		// Uses the same key convention again, under TaskConstants.BUILD_RESULT.
		return context.getBuildResult(TaskConstants.BUILD_RESULT);
	}


}
