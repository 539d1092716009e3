package com.ibm.dbb.task.variables.internal;

import com.ibm.dbb.task.configuration.Condition;
import com.ibm.dbb.task.configuration.ConfigurationException;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.variables.internal.VariableValue.Conditional;
import com.ibm.dbb.task.variables.internal.VariableValue.ConditionalType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Stores a group of defined variables. Optimized to store file variables in a
 * separate map.
 */
public class VariableGroup {

	/**
	 * Either map may be null. Entries of a kind whose map is null are silently skipped by load,
	 * and clear and size tolerate null.
	 */
	private Map<String, VariableValue> variables;
	private Map<String, FileVariableValue> fileVariables;

	public VariableGroup() {
		// Both maps stay null, so load stores nothing into this group.
		this(null);
	}

	public VariableGroup(Map<String, VariableValue> variables) {
		this(variables, null);
	}

	public VariableGroup(Map<String, VariableValue> variables, Map<String, FileVariableValue> fileVariables) {
		this.variables = variables;
		this.fileVariables = fileVariables;
	}

	/**
	 * Load the variables that are defined at a specified file level.
	 * 
	 * @param fileSource      The adapter configuration or build file from where
	 *                        the variables are defined
	 * @param variables       A map of variable name-value pairs that are defined in
	 *                        a file source
	 * @throws ConfigurationException configuration exception
	 */
	public void load(String fileSource, List<Map<String, Object>> variables) throws ConfigurationException {
		load(fileSource, variables, null);
	}

	/**
	 * Load the variables that are defined at a specified file level.
	 * 
	 * @param fileSource      The adapter configuration or build file from where
	 *                        the variables are defined
	 * @param variables       A map of variable name-value pairs that are defined in
	 *                        a file source
	 * @param forFiles        A list of file patterns to associate with the variable
	 *                        when the variableGroup does not differentiate between
	 *                        file variables and variables
	 * @throws ConfigurationException configuration exception
	 */
	@SuppressWarnings("unchecked")
	public void load(String fileSource, List<Map<String, Object>> variables, List<String> forFiles) throws ConfigurationException {
		if (variables == null) {
			return;
		}
		
		for (Map<String, Object> variable : variables) {
			String key = (String) variable.get("name");
			Object value = variable.get("value");
			// A missing "restricted" key means false. If present, it must be a Boolean or the cast
			// throws.
			boolean isRestricted = variable.containsKey("restricted") ? ((Boolean) variable.get("restricted")).booleanValue() : false;
			String delimiter = (String) variable.get("delimiter");

			// "select" and "append" are mutually exclusive ways of giving conditional values.
			if (variable.containsKey("select") && variable.containsKey("append")) {
				throw new ConfigurationException(ZBuilderMessages.getMessage("VariableGroup_CONFLICTING_DEFINITION", key, fileSource));
			}
			
			VariableValue.ConditionalType type = VariableValue.ConditionalType.NONE;
			List<Conditional> conditionalValues = null;
			if (variable.containsKey("select")) {
				type = VariableValue.ConditionalType.SELECT;
				conditionalValues = new ArrayList<Conditional>();
				// Each entry supplies a "condition" and a "value". List order is kept in the
				// conditional list.
				for (Map<String, Object> conditionMap : (List<Map<String, Object>>) variable.get("select")) {

					Condition condition = new Condition();
					condition.load(conditionMap.get("condition"));
					Object conditionValue = conditionMap.get("value");

					conditionalValues.add(new Conditional(condition, conditionValue));
				}
			}
			else if (variable.containsKey("append")) {
				type = VariableValue.ConditionalType.APPEND;
				conditionalValues = new ArrayList<Conditional>();
				for (Map<String, Object> conditionMap : (List<Map<String, Object>>) variable.get("append")) {

					Condition condition = new Condition();
					condition.load(conditionMap.get("condition"));
					Object conditionValue = conditionMap.get("value");

					conditionalValues.add(new Conditional(condition, conditionValue));
				}
			}
			
			// A variable with its own "forFiles" patterns is stored as a file variable
			if (variable.containsKey("forFiles")) {
				// With no file-variable map, a variable carrying its own "forFiles" is dropped.
				if (fileVariables != null) {
					Object filePatternObj = variable.get("forFiles");
					// A single pattern string becomes a one-element pattern list.
					List<String> filePatterns = (filePatternObj instanceof List) ? (List<String>) filePatternObj : Arrays.asList((String) filePatternObj);
					
					addFileVariableValue(key, value, conditionalValues, type, delimiter, filePatterns, isRestricted, fileSource);
				}				
			} else {
				if (this.variables != null) {
					// A non-null forFiles argument stores plain variables as file variables under
					// those patterns.
					if (forFiles == null) {
						addVariableValue(key, value, conditionalValues, type, delimiter, isRestricted, fileSource);
					} else if (fileVariables != null) {
						addFileVariableValue(key, value, conditionalValues, type, delimiter, forFiles, isRestricted, fileSource);
					}					
				}
			}
		}
	}
	
	private void addVariableValue(String key, Object value, List<Conditional> conditionalValues, ConditionalType type, String delimiter, boolean isRestricted, String fileSource) {
		// Redefining a name replaces every field of the existing value, including its conditionals
		// and restriction.
		if (getVariables().containsKey(key)) {
			getVariables().get(key).setValue(value, conditionalValues, type, delimiter, isRestricted, fileSource);
		}
		else {
			getVariables().put(key, new VariableValue(value, conditionalValues, type, delimiter, isRestricted, fileSource));
		}
	}
	
	private void addFileVariableValue(String key, Object value, List<Conditional> conditionalValues, ConditionalType type, String delimiter, List<String> filePatterns, boolean isRestricted, String fileSource) {
		// New patterns are appended, so they take precedence in lookup. A repeated pattern is
		// updated in place.
		if (getFileVariables().containsKey(key)) {
			getFileVariables().get(key).setValue(value, conditionalValues, type, delimiter, filePatterns, isRestricted, fileSource);
		}
		else {
			getFileVariables().put(key, new FileVariableValue(value, conditionalValues, type, delimiter, filePatterns, isRestricted, fileSource));				
		}
	}
	
	/**
	 * Get the defined variable values.
	 * 
	 * @return The defined variable values
	 */
	public Map<String, VariableValue> getVariables() {
		return variables;
	}

	/**
	 * Get the defined file variable values.
	 * 
	 * @return The defined file variable values
	 */
	public Map<String, FileVariableValue> getFileVariables() {
		return fileVariables;
	}

	/**
	 * Merge variables in the provided variable group with variables in this
	 * variableGroup instance.
	 * 
	 * @param group the variableGroup to merge variable values from
	 */
	public void mergeVariables(VariableGroup group) {
		if (group.getVariables() != null && getVariables() != null) {
			// Incoming values replace ours by name. The same VariableValue instances are then
			// shared by both groups.
			getVariables().putAll(group.getVariables());
		}
		if (group.getFileVariables() != null && getFileVariables() != null) {
			for (Entry<String, FileVariableValue> entry : group.getFileVariables().entrySet()) {
				// Captures whether the target was restricted before merging. putAll can replace a
				// restricted pattern value with an unrestricted one, so the flag must then be
				// recomputed.
				boolean isRestricted = getFileVariables().containsKey(entry.getKey()) && getFileVariables().get(entry.getKey()).isRestricted();
				if (getFileVariables().containsKey(entry.getKey())) {
					// Existing patterns keep their position but take the incoming value. New
					// patterns are appended and so win in getValue.
					getFileVariables().get(entry.getKey()).getValueMap().putAll(entry.getValue().getValueMap());
					// An incoming restriction always marks the target restricted and skips the
					// recompute.
					if (entry.getValue().isRestricted()) {
						getFileVariables().get(entry.getKey()).setIsRestricted(true);
						isRestricted = false;
					}
				} else {
					// The incoming FileVariableValue instance is shared, not copied.
					getFileVariables().put(entry.getKey(), entry.getValue());
				}
				// Example: the target has pattern A restricted, and the incoming group maps A to
				// an unrestricted value. After putAll, the flag stays true only if some other
				// pattern value is still restricted.
				if (isRestricted) {
					isRestricted = false;
					for (VariableValue value : getFileVariables().get(entry.getKey()).getValueMap().values()) {
						if (value.isRestricted()) {
							isRestricted = true;
							break;
						}
					}
					getFileVariables().get(entry.getKey()).setIsRestricted(isRestricted);
				}
			}
		}
	}

	public void clear() {
		if (variables != null) {
			variables.clear();
		}
		if (fileVariables != null) {
			fileVariables.clear();
		}
	}
	
	/**
	 * Counts variable names, not file patterns. A name present in both maps counts twice.
	 */
	public int size() {
		int size = 0;
		if (variables != null) {
			size += variables.size();
		}
		if (fileVariables != null) {
			size += fileVariables.size();
		}
		return size;
	}

}
