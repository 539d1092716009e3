/*
 * Adapts a configured task to IExecute by running it through an Orchestrator.Executor with a fixed
 * input map. The constructor validates the task source, so a bad task fails when it is created
 * rather than when it runs.
 */
package com.ibm.dbb.task.framework.execute;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.IExecute;
import com.ibm.dbb.task.configuration.TaskConfiguration;
import com.ibm.dbb.task.framework.ClassSourceException;
import com.ibm.dbb.task.framework.LanguageTask;
import com.ibm.dbb.task.framework.Orchestrator;
import com.ibm.dbb.task.variables.AbstractVariables;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskExec implements IExecute {

	private Orchestrator.Executor executor = new Orchestrator.Executor();
	private TaskConfiguration taskConfig;
	private String taskName;
	private Map<String, Object> input;
	private static Logger logger = LoggerFactory.getLogger(LanguageTask.class);

	protected TaskExec(TaskConfiguration taskConfig, Map<String, Object> input) throws ClassSourceException, BuildException {
		this.taskConfig = taskConfig;
		this.taskName = taskConfig.getName();
		this.input = input;

		// The input map must hold an AbstractVariables under "config", or the cast fails here.
		executor.validateTaskSource(taskConfig, (AbstractVariables)input.get("config"), taskName);
	}

	@Override
	public int execute() throws BuildException, ClassSourceException  {
		Object rc = null;  // default is no RC returned.

		try {
			rc = executor.executeTask(taskConfig, input);
		} catch (Exception e) {
			// BuildException and its subclasses are rethrown as they are; any other exception is
			// wrapped, and its message and cause are kept.
			if(BuildException.class.isAssignableFrom(e.getClass())) {
				throw (BuildException) e;
			}
			throw new BuildException(e.getMessage(), e);
		}

		// A result of Integer 8 returns 8; a String, null or any other type logs a warning and
		// returns 0.
		if(rc instanceof Integer) {
			return ((Integer) rc).intValue();
		}
		else {
			logger.warn("The return type of step '" + taskName + "' was not an integer.");
		}

		return 0;
	}
}
