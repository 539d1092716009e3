package com.ibm.dbb.task.variables.internal;

import com.ibm.dbb.task.configuration.Condition;

import java.util.ArrayList;
import java.util.List;

/**
 * VariableValue encapsulates a value for a variable.
 *
 */
public class VariableValue {
	
	/**
	 * The type of conditional value defined for the variable.
	 *
	 */
	public enum ConditionalType {
		/**
		 * No conditional values for this variable
		 */
		NONE,
		
		/**
		 * 'select' statement determines which value should be selected as the variable value
		 */
		SELECT,
		
		/**
		 * 'append' statement means that all values that pass as conditional are appended together as a string
		 */
		APPEND
	}
	
	private String fileSource;
	private Object value;
	private boolean isRestricted;
	/**
	 * Owned list: callers' lists are copied element by element, never kept.
	 */
	private List<Conditional> conditionalValues = new ArrayList<Conditional>();
	private ConditionalType type;
	private String delimiter;
	
	public VariableValue(Object value, String fileSource) {
		this(value, false, fileSource);
	}
	
	public VariableValue(Object value, boolean isRestricted, String fileSource) {
		this(value, null, ConditionalType.NONE, isRestricted, fileSource);
	}
	
	public VariableValue(Object value, List<Conditional> conditionalValues, ConditionalType type, boolean isRestricted, String fileSource) {
		this(value, conditionalValues, type, null, isRestricted, fileSource);
	}
	
	public VariableValue(Object value, List<Conditional> conditionalValues, ConditionalType type, String delimiter, boolean isRestricted, String fileSource) {
		this.value = value;
		this.isRestricted = isRestricted;
		if (conditionalValues != null) {
			this.conditionalValues.addAll(conditionalValues);
		}
		this.type = type;
		// APPEND defaults to a "," delimiter. Other types keep a null delimiter unless one is
		// given.
		if (type == ConditionalType.APPEND && delimiter == null) {
			delimiter = ",";
		}
		this.delimiter = delimiter;
		this.fileSource = fileSource;
	}

	public String getFileSource() {
		return fileSource;
	}
	
	public boolean isRestricted() {
		return isRestricted;
	}
	
	public void setIsRestricted(boolean isRestricted) {
		this.isRestricted = isRestricted;
	}
	
	/**
	 * Returns the live internal list, so changes made through it alter this value.
	 */
	public List<Conditional> getConditionalValues() {
		return conditionalValues;
	}

	public String getDelimiter() {
		return delimiter;
	}
	
	public ConditionalType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value, String fileSource) {
		setValue(value, false, fileSource);
	}

	public void setValue(Object value, boolean isRestricted, String fileSource) {
		setValue(value, null, ConditionalType.NONE, isRestricted, fileSource);
	}

	public void setValue(Object value, List<Conditional> conditionalValues, ConditionalType type, boolean isRestricted, String fileSource) {
		setValue(value, conditionalValues, type, null, isRestricted, fileSource);
	}
	
	/**
	 * Replaces every field, including isRestricted and fileSource. A later unrestricted definition
	 * therefore clears an earlier restriction.
	 */
	public void setValue(Object value, List<Conditional> conditionalValues, ConditionalType type, String delimiter, boolean isRestricted, String fileSource) {
		this.value = value;
		// Cleared first, so conditionals from a previous definition do not accumulate. A copy is
		// taken first, as the list given may be this value's own from getConditionalValues.
		conditionalValues = conditionalValues == null ? null : new ArrayList<>(conditionalValues);
		this.conditionalValues.clear();
		if (conditionalValues != null) {
			this.conditionalValues.addAll(conditionalValues);
		}
		this.type = type;
		if (type == ConditionalType.APPEND && delimiter == null) {
			delimiter = ",";
		}
		this.delimiter = delimiter;
		this.isRestricted = isRestricted;
		this.fileSource = fileSource;
	}

	public static class Conditional {
		
		private Condition condition;
		private Object value;
		
		public Conditional(Condition condition, Object value) {
			this.condition = condition;
			this.value = value;
		}
		
		public Condition getCondition() {
			return condition;
		}

		public Object getValue() {
			return value;
		}
		
	}

}
