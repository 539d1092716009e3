package com.ibm.dbb.task;

import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.variables.TypableVariable;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BuildContext in which Tasks in the framework & Orchestrator are run.
 * Tasks will make use of this BuildContext to set variables to be used at
 * other points in the Task hierarchy.
 */
public class BuildContext implements TypableVariable {
	
	private static final Logger logger = LoggerFactory.getLogger(BuildContext.class);
	
	/**
	 * Map of variables set to this BuildContext. Maps the variable name to 
	 * the corresponding variable object.
	 */
	private Map<String, Object> variables;
	
	
	/** Default constructor that initializes the variables Map. */
	public BuildContext() {
		// HashMap permits null values. A name can therefore be present while its value is null.
		variables = new HashMap<String,Object>();
	}
	

	/**
	 * Get the variable that is set to this BuildContext under the provided name.
	 * 
	 * @param    name - The name under which the variable has been set.
	 * @return   The variable set in this BuildContext, if any, else null.
	 */
	@Override
	public Object getVariable(String name) {
		// get returns null both for an unknown name and for a name set to null. containsKey is
		// what tells the two apart.
		Object value = variables.get(name);
		
		// Traces only when the name is actually present, including when it is mapped to null.
		if (variables.containsKey(name)) {
			logger.trace(ZBuilderMessages.getMessage("BuildContext_SEARCH_RETURN", value));
		}
		
		return value;
	}
	
	
	/** 
	 * Checks if the variable is set to the BuildContext. 
	 * 
	 * @param   name - the name of the variable to check for existence in the BuildContext.
	 * @return  true if the variable is found under the given name, else false. 
	 */
	public boolean contains(String name) {
		// True for a name explicitly set to null. TaskVariables.contains relies on this fallback,
		// so such a name counts as present there.
		return variables.containsKey(name);
	}
	
	
	/**
	 * Set the given variable to this BuildContext under the Given name.
	 * 
	 * @param   name - The name under which the variable will be stored.
	 * @param   variable - The Variable to be set.
	 */
	public void setVariable(String name, Object variable) {
		// Silently replaces any earlier value under the same name. The last write wins.
		variables.put(name, variable);
	}

}
