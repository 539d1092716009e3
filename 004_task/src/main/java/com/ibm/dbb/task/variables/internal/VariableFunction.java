package com.ibm.dbb.task.variables.internal;

import com.ibm.dbb.build.BuildException;

import java.util.function.Function;

/**
 * <p>
 * VariableFunction extends the Function interface and augments it with a method to allow a Function
 * to act as a variable value.
 * </p>
 * <p>
 * Runtime methods for a VariableFunction should be defined in the
 * 'apply' method.
 * </p>
 * <p>
 * Functions that act as defined variable values can override the
 * 'constructVariableValue' method from the VariableFunction interface to construct a VariableValue instance that contains the
 * conditional and type information of the variable when defined with conditional logic.
 * </p>
 */
public interface VariableFunction extends Function<String, Object> {
	
	/**
	 * Method to execute a function during the runtime phase.
	 * 
	 * @param arg string argument
	 * @return result of the execution of the function
	 */
	public Object apply(String arg);
	
	/**
	 * Method to construct a new VariableValue instance for a variable defined by a function.
	 * 
	 * @param variableValue the original VariableValue of this variable defined by the function
	 * @return newly constructed VariableValue
	 * @throws BuildException  build exception 
	 */
	public Object constructVariableValue(VariableValue variableValue) throws BuildException;
}
