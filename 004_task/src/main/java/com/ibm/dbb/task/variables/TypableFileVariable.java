package com.ibm.dbb.task.variables;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed accessors for variables scoped to a file. Implementors supply only getFileVariable. Every
 * other method here is a default that reads through it and then casts, so a change to how values
 * are stored or looked up affects all of them.
 */
public interface TypableFileVariable {

	/**
	 * Returns the a variable as an Object.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @return the value for the variable as an object.
	 */
	public Object getFileVariable(String key, String file) throws BuildException;
	
	/**
	 * Returns the a variable as a Boolean. You can optionally supply a default value if the variable value 
	 * is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable as a Boolean.
	 */
	public default Boolean getBooleanFileVariable(String key, String file, Boolean defaultValue) throws BuildException {
		// The default is used only when the lookup yields null. A stored value of the wrong type
		// still throws a BuildException rather than falling back, and the supplied default may
		// itself be null.
		Boolean typedValue = getBooleanFileVariable(key, file);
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
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @return the value for the variable as a Boolean.
	 */
	public default Boolean getBooleanFileVariable(String key, String file) throws BuildException {
		// In Java a cast of null succeeds, so a missing value comes back as null. Only a non-null
		// value of another type reaches the catch.
		Object value = getFileVariable(key, file);
		try {
			// No conversion is attempted. A stored String "true" is not parsed and fails this
			// cast.
			return (Boolean)value;
		}catch(ClassCastException error) {
			// The message arguments go in the order value, key, file, target type name. Every
			// getter in this interface passes them in that order under the same message key.
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, Boolean.class.getName()));
		}
	}
	
	/**
	 * Returns the a variable as a String. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable as a String.
	 */
	public default String getStringFileVariable(String key, String file, String defaultValue) throws BuildException {
		// Only null selects the default. An empty String is returned as it is.
		String typedValue = getStringFileVariable(key, file);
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
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @return the value for the variable as a String.
	 */
	public default String getStringFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// A non-String value, such as an Integer 5, throws instead of being turned into "5".
			return (String)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, String.class.getName()));
		}
	}

	/**
	 * Returns the a variable as an Integer. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable as an Integer.
	 */
	public default Integer getIntegerFileVariable(String key, String file, Integer defaultValue) throws BuildException {
		// As with the other overloads, a present but mistyped value throws before the default is
		// considered.
		Integer typedValue = getIntegerFileVariable(key, file);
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
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @return the value for the variable as an Integer.
	 */
	public default Integer getIntegerFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// Boxed numbers are neither widened nor narrowed. A stored Long 3 or Double 3.0 fails
			// here instead of yielding 3.
			return (Integer)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, Integer.class.getName()));
		}
	}

	/**
	 * Returns the a variable as a Double. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable as a Double.
	 */
	public default Double getDoubleFileVariable(String key, String file, Double defaultValue) throws BuildException {
		// Falls back only on null. A mistyped value throws from the single-argument overload
		// first.
		Double typedValue = getDoubleFileVariable(key, file);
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
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @return the value for the variable as a Double.
	 */
	public default Double getDoubleFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// A stored Integer 3 is not promoted to 3.0 and fails this cast.
			return (Double)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, Double.class.getName()));
		}
	}

	/**
	 * Returns the a variable as a List<Object>. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable as a List<Object>.
	 */
	public default List<Object> getListFileVariable(String key, String file, List<Object> defaultValue) throws BuildException {
		// An empty list is not null, so it is returned instead of the default.
		List<Object> typedValue = getListFileVariable(key, file);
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
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @return the value for the variable as a List<Object>.
	 */
	public default List<Object> getListFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// Type arguments are erased at runtime, so this only checks that the value is a List.
			// A wrong element type surfaces later in the caller, not here.
			return (List<Object>)value;
		}catch(ClassCastException error) {
			// The target type is a literal string because a class literal cannot carry a type
			// argument.
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, "List<Object>"));
		}
	}
	
	/**
	 * Returns the a variable as a List<String>. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable as a List<String>.
	 */
	 public default List<String> getListStringFileVariable(String key, String file, List<String> defaultValue) throws BuildException {
		// The default applies only when the variable is null. A list holding a non-String element
		// throws instead.
		List<String> typedValue = getListStringFileVariable(key, file);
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
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @return the value for the variable as a List<String>.
	 */
	public default List<String> getListStringFileVariable(String key, String file) throws BuildException {
		List<? extends Object> value = getListFileVariable(key, file);
		// This check must stay before the loop. Iterating a null list would throw
		// NullPointerException, which the catch below does not handle.
		if (value == null)
			return null;
		try {
			// casting each element verifies that all items are Strings
			for (Object item:value) {
				// A null element passes this cast, so the result may still contain nulls, and an
				// empty list passes unchanged. For ["a", 1] the second element throws.
				String itemTyped = (String)item;
			}
			// The list returned is the same reference obtained above, so changes made through
			// either one are shared.
			return (List<String>)value;
		}catch(ClassCastException error) {
			// The message receives the whole list as its value, not the offending element.
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, "List<String>"));
		}
	}

	/**
	 * Returns the a variable as a Set<Object> 
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @return the value for the variable as a Set<Object>.
	 */
	public default Set<Object> getSetFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// Only the Set interface is checked here. The elements are not.
			return (Set<Object>)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, "Set<Object>"));
		}
	}
	
	/**
	 * Returns the a variable as a Set<Object>. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable as a Set<Object>.
	 */
	public default Set<Object> getSetFileVariable(String key, String file, Set<Object> defaultValue) throws BuildException {
		// Falls back only on null. An empty set is returned as it is.
		Set<Object> value = getSetFileVariable(key, file);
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
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @return the value for the variable as a Set<String>.
	 */
	public default Set<String> getSetStringFileVariable(String key, String file) throws BuildException {
		Set<? extends Object> value = getSetFileVariable(key, file);
		// Must come before the loop, since iterating null would escape the catch as
		// NullPointerException.
		if (value == null)
			return null;
		try {
			// casting each element verifies that all items are Strings
			for (Object item:value) {
				// Null elements pass this cast. Any other non-String element throws a
				// BuildException naming Set<String>.
				String itemTyped = (String)item;
			}
			return (Set<String>)value;
		}catch(ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, "Set<String>"));
		}
	}
	
	/**
	 * Returns the a variable as a Set<String> . You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable as a Set<String>.
	 */
	public default Set<String> getSetStringFileVariable(String key, String file, Set<String> defaultValue)
			throws BuildException {
		// A set containing a non-String element throws rather than returning the default.
		Set<String> value = getSetStringFileVariable(key, file);
		if (value==null)
			return defaultValue;
		return value;
	}

	/**
	 * Returns the a variable as a Map<String, Object>. You can optionally supply a default value if the variable value is null.
	 * 
	 * @throws BuildException Raised if the variable could not be retrieved or if it could not be typecasted.
	 * 
	 * @param key The the variable name.
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @param defaultValue The default value to be return if the variable value is null.
	 * @return the value for the variable as a Map<String, Object>.
	 */
	public default Map<String, Object> getMapFileVariable(String key, String file, Map<String, Object> defaultValue)
			throws BuildException {
		// Only a null value selects the default. An empty map is returned as it is.
		Map<String, Object> typedValue = getMapFileVariable(key, file);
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
	 * @param file Qualified absolute path of the file for the
	 * variable set.
	 * @return the value for the variable as a Map<String, Object>.
	 */
	public default Map<String, Object> getMapFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// Only checks that the value is a Map. Neither key nor value types are verified, so a
			// non-String key fails only when the caller reads it as one.
			return (Map<String, Object>) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, "Map<String, Object>"));
		}
	}

}
