package com.ibm.dbb.task.framework;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.IExecute;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.configuration.Condition;
import com.ibm.dbb.task.framework.execute.IExecuteFactory;
import com.ibm.dbb.task.model.IStepModel;
import com.ibm.dbb.task.model.ModelUtils;
import com.ibm.dbb.task.model.StepModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a step within the 'Build' stage.
 * 
 * A step is an atomic unit of work representing a single usage of an IExecute.
 * 
 * 
 */
public class Step {

	private static Logger logger = LoggerFactory.getLogger(Step.class);

	// Step attribute constants
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String CONDITION = "condition";

	// LanguageType
	LanguageTask task;

	// Model
	IStepModel stepModel;

	// Working build file (aka logical file)
	String	buildFile;

	// Configuration
	TaskVariables config;

	// Execution context variables
	String name;
	String type;
	String comment;
	Condition condition;
	Integer maxRC;

	// Return code
	int rc;

	// Executable instance
	IExecute executable;

	/**
	 * Constructor for a Step.
	 *
	 * @param task A reference to the containing LanguageTask
	 * @param model A reference to the StepModel
	 * @throws BuildException 
	 */
	Step(LanguageTask task, StepModel model) throws BuildException {
		// The executable is created in this constructor, so any error from creating it surfaces
		// when the step is built, not when it runs.
		this.task = task;
		this.buildFile = task.getBuildFile();
		this.config = this.task.getConfig();

		// proxy the model interface that uses the available context
		this.stepModel = (IStepModel) ModelUtils.proxyObject(model, StepModel.class, this.config, this.buildFile);
		// Values are read once through the proxied model, which resolves them against the task
		// configuration and build file. The fields keep these values; later changes are not
		// reflected.
		this.name = this.stepModel.getName();
		this.comment = this.stepModel.getComment();
		this.type = this.stepModel.getType();
		this.condition = this.stepModel.getCondition();
		this.maxRC = IExecuteFactory.parseInteger(this.stepModel.getMaxRc(), "maxRC");

		// Create the executable instance, which will read configuration from the IStepModel
		// as it needs.
		this.executable = IExecuteFactory.createExecutable(this.type, this.task, this.stepModel);
	}

	/**
	 * @return the name of this step
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the type of this step
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the comment/description of this step
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @return the condition for executing this step
	 */
	public Condition getCondition() {
		return condition;
	}

	/**
	 * @return the return code of this step
	 */
	public int getRc() {
		// This stays 0 until execute() runs, and afterwards holds the code from the last run.
		return rc;
	}

	/**
	 * @return the maxRC return code of this step
	 */
	public Integer getMaxRC() {
		return maxRC;
	}

	/**
	 * @param maxRC the maxRC return code for this step
	 */
	public void setMaxRC(Integer maxRC) {
		this.maxRC = maxRC;
	}

	/**
	 * Execute the step, which includes calling the execute() method on the IExecute implementation.
	 * 
	 * @return the return code of this step
	 * @throws BuildException
	 */
	public int execute()  throws BuildException {
		logger.debug("Executing step '{}' of type '{}'", name, type);
		// The result is kept in rc so getRc() reports it after this call.
		rc = this.executable.execute();

		logger.debug("Step '{}' returned RC={}", name, rc);
		return rc;
	}
}
