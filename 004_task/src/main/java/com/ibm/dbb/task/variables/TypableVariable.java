package com.ibm.dbb.task.variables;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;

/**
 * Typed accessors for variables not bound to a file. getVariable is the only method an implementor
 * must supply, and every default below casts its result.
 */
public interface TypableVariable {
	/**
	 * Returns the a variable as an Object.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key
	 */
	public Object getVariable(String key) throws BuildException;
	
	/**
	 * Returns the a variable as a Boolean. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable key as a Boolean
	 */
	public default Boolean getBooleanVariable(String key, Boolean defaultValue) throws BuildException {
		// The default replaces only a null result. A mistyped value still throws.
		Boolean typedValue = getBooleanVariable(key);
		if (typedValue==null) {
			return defaultValue;
		}
		return typedValue;
	}	

	/**
	 * Returns the a variable as a Boolean
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a Boolean
	 */
	public default Boolean getBooleanVariable(String key) throws BuildException {
		// A null value casts without error, so absence is reported as null rather than as an
		// exception.
		Object value = getVariable(key);
		try {
			// No parsing is done, so a stored String "false" fails this cast.
			return (Boolean)value;
		}catch(ClassCastException error) {
			// The arguments are value, key, type name, with no file argument, unlike the
			// file-scoped variant.
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, Boolean.class.getName()));
		}
	}
	
	/**
	 * Returns the a variable as a String. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable key as a String
	 */
	public default String getStringVariable(String key, String defaultValue) throws BuildException {
		// An empty String is not null and is returned instead of the default.
		String typedValue = getStringVariable(key);
		if (typedValue==null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Returns the a variable as a String
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a String
	 */
	public default String getStringVariable(String key) throws BuildException {
		Object value = getVariable(key);
		try {
			// A non-String value throws rather than being converted with toString.
			return (String)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, String.class.getName()));
		}
	}

	/**
	 * Returns the a variable as an Integer. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable key as an Integer
	 */
	public default Integer getIntegerVariable(String key, Integer defaultValue) throws BuildException {
		// A stored Double 2.0 throws from the overload below before the default is considered.
		Integer typedValue = getIntegerVariable(key);
		if (typedValue==null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Returns the a variable as an Integer
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as an Integer
	 */
	public default Integer getIntegerVariable(String key) throws BuildException {
		Object value = getVariable(key);
		try {
			// No numeric conversion happens. Long 7 or Double 7.0 under this key fails.
			return (Integer)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, Integer.class.getName()));
		}
	}

	/**
	 * Returns the a variable as a Double. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable key as a Double
	 */
	public default Double getDoubleVariable(String key, Double defaultValue) throws BuildException {
		// The default is returned only for null.
		Double typedValue = getDoubleVariable(key);
		if (typedValue==null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Returns the a variable as a Double
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a Double
	 */
	public default Double getDoubleVariable(String key) throws BuildException {
		Object value = getVariable(key);
		try {
			// An Integer 4 is not promoted to 4.0 and fails here.
			return (Double)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, Double.class.getName()));
		}
	}

	/**
	 * Returns the a variable as a List<Object>. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable key as a List<Object>
	 */
	public default List<Object> getListVariable(String key, List<Object> defaultValue) throws BuildException {
		// An empty list counts as present and is returned.
		List<Object> typedValue = getListVariable(key);
		if (typedValue==null) {
			return defaultValue;
		}
		return typedValue;
	}

	/**
	 * Returns the a variable as a List<Object>
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a List<Object>
	 */
	public default List<Object> getListVariable(String key) throws BuildException {
		Object value = getVariable(key);
		try {
			// Erasure limits this cast to the List interface. Element types are not checked.
			return (List<Object>)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, "List<Object>"));
		}
	}
	
	/**
	 * Returns the a variable as a List<String>. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable key as a List<String> 
	 */
	 public default List<String> getListStringVariable(String key, List<String> defaultValue) throws BuildException {
		// The default applies only when the lookup yields null. A bad element still throws.
		List<String> typedValue = getListStringVariable(key);
		if (typedValue==null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Returns the a variable as a List<String>
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a List<String> 
	 */
	public default List<String> getListStringVariable(String key) throws BuildException {
		List<? extends Object> value = getListVariable(key);
		// Returning early here matters. A loop over null would throw NullPointerException outside
		// the caught ClassCastException.
		if (value == null)
			return null;
		try {
			// casting each element verifies that all items are Strings
			for (Object item:value) {
				// Null elements pass, and an empty list passes unchanged. In ["x", 2.5] the second
				// element triggers the BuildException.
				String itemTyped = (String)item;
			}
			// The caller gets the very list obtained above, not a new one.
			return (List<String>)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, "List<String>"));
		}
	}

	/**
	 * Returns the a variable as a Set<Object> 
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a Set<Object> 
	 */
	public default Set<Object> getSetVariable(String key) throws BuildException {
		Object value = getVariable(key);
		try {
			// Only confirms the value is a Set. Its elements stay unchecked.
			return (Set<Object>)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, "Set<Object>"));
		}
	}
	

	/**
	 * Returns the a variable as a Set<String> . You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable key as a Set<String>.
	 */
	default Set<String> getSetStringVariable(String key, Set<String> defaultValue)
			throws BuildException {
		// Returns the default only for null. A set holding a non-String still throws.
		Set<String> value = getSetStringVariable(key);
		if (value==null)
			return defaultValue;
		return value;
	}

	/**
	 * Returns the a variable as a Set<String> 
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a Set<String>.
	 */
	public default Set<String> getSetStringVariable(String key) throws BuildException {
		Set<? extends Object> value = getSetVariable(key);
		// Must precede the loop so that null does not escape as NullPointerException.
		if (value == null)
			return null;
		try {
			// casting each element verifies that all items are Strings
			for (Object item:value) {
				// A null element passes this cast. Any other non-String element throws, with the
				// whole set as the message value.
				String itemTyped = (String)item;
			}
			return (Set<String>)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, "Set<String>"));
		}
	}

	/**
	 * Returns the a variable as a Map<String, Object>. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable key as a Map<String, Object>
	 */
	public default Map<String, Object> getMapVariable(String key, Map<String, Object> defaultValue)
			throws BuildException {
		// An empty map is returned, not the default.
		Map<String, Object> typedValue = getMapVariable(key);
		if (typedValue == null) {
			return defaultValue;
		}
		return typedValue;
	}

	/**
	 * Returns the a variable as a Map<String, Object>
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a Map<String, Object>
	 */
	public default Map<String, Object> getMapVariable(String key) throws BuildException {
		Object value = getVariable(key);
		try {
			// Key and value types are unchecked at runtime because of erasure.
			return (Map<String, Object>) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, "Map<String, Object>"));
		}
	}
	
	/**
	 * Returns the a variable as a BuildResult.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a BuildResult
	 */
	public default BuildResult getBuildResult(String key) throws BuildException {
		// This getter has no default overload, so a missing value simply returns null.
		Object value = getVariable(key);
		try {
			return (BuildResult) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, BuildResult.class.getName()));
		}
	}
	
	
	/**
	 * Returns the a variable as a BuildGroup.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a BuildGroup
	 */
	public default BuildGroup getBuildGroup(String key) throws BuildException {
		Object value = getVariable(key);
		try {
			// A null value returns null. Any other type throws a BuildException.
			return (BuildGroup) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("AbstractProperties_FAILED_TO_TYPECAST", value, key, BuildGroup.class.getName()));
		}
	}

	/**
	 * Returns the a variable as a org.apache.commons.cli.CommandLine. You can use this method to retrieve the command-line arguments. 
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @return the value for the variable key as a CommandLine
	 */
	public default CommandLine getCommandLine(String key) throws BuildException {
		Object value = getVariable(key);
		try {
			// The value must already be a parsed commons-cli CommandLine. Raw argument strings
			// fail this cast.
			return (CommandLine) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableVariable_FAILED_TO_TYPECAST", value, key, CommandLine.class.getName()));
		}
	}

}
