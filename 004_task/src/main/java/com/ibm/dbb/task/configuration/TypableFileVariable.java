package com.ibm.dbb.task.configuration;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.util.List;
import java.util.Map;

/**
 * 
 * Defines the interface to get a typed variable
 * 
 */
public interface TypableFileVariable {
	
	/**
	 * Gets a value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @return a value associated with the given key and file
	 * @throws BuildException if a problem occurred
	 */
	public Object getFileVariable(String key, String file) throws BuildException;
	
	/**
	 * Gets a Boolean value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @return a Boolean value associated with the given key and file
	 * @throws BuildException if a problem occurred
	 */
	public default Boolean getBooleanFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// A null value casts without error, so a missing variable yields null rather than an
			// exception. A value of another type becomes a BuildException naming the value, key,
			// file and expected type.
			return (Boolean) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, Boolean.class.getName()));
		}
	}
	
	/**
	 * Gets a Boolean value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @param defaultValue the default value, 
	 * 			if no value was associated with the given key and file
	 * @return a Boolean value associated with the given key and file,
	 * 			or the default
	 * @throws BuildException if a problem occurred
	 */
	public default Boolean getBooleanFileVariable(String key, String file, Boolean defaultValue) throws BuildException {
		Boolean typedValue = getBooleanFileVariable(key, file);
		// Only null brings in the default; a stored false is returned as it is.
		if (typedValue == null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Gets a String value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @param defaultValue the default value, 
	 * 			if no value was associated with the given key and file
	 * @return a String value associated with the given key and file,
	 * 			or the default
	 * @throws BuildException if a problem occurred
	 */
	public default String getStringFileVariable(String key, String file, String defaultValue) throws BuildException {
		String typedValue = getStringFileVariable(key, file);
		if (typedValue == null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Gets a String value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @return a String value associated with the given key and file
	 * @throws BuildException if a problem occurred
	 */
	public default String getStringFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// No conversion is done: a number or list stored under the key fails the cast instead
			// of being turned into text.
			return (String) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, String.class.getName()));
		}
	}
	
	/**
	 * Gets a Integer value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @param defaultValue the default value, 
	 * 			if no value was associated with the given key and file
	 * @return a Integer value associated with the given key and file,
	 * 			or the default
	 * @throws BuildException if a problem occurred
	 */
	public default Integer getIntegerFileVariable(String key, String file, Integer defaultValue) throws BuildException {
		Integer typedValue = getIntegerFileVariable(key, file);
		if (typedValue == null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Gets a Integer value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @return a Integer value associated with the given key and file
	 * @throws BuildException if a problem occurred
	 */
	public default Integer getIntegerFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// The value is not converted, so a value of any type other than Integer fails this
			// cast.
			return (Integer) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, Integer.class.getName()));
		}
	}
	
	/**
	 * Gets a Double value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @param defaultValue the default value, 
	 * 			if no value was associated with the given key and file
	 * @return a Double value associated with the given key and file,
	 * 			or the default
	 * @throws BuildException if a problem occurred
	 */
	public default Double getDoubleFileVariable(String key, String file, Double defaultValue) throws BuildException {
		Double typedValue = getDoubleFileVariable(key, file);
		if (typedValue == null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Gets a Double value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @return a Double value associated with the given key and file
	 * @throws BuildException if a problem occurred
	 */
	public default Double getDoubleFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// Likewise, an Integer stored here fails, because Double does not accept other number
			// types.
			return (Double) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, Double.class.getName()));
		}
	}
	
	/**
	 * Gets a List<Object> value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @param defaultValue the default value, 
	 * 			if no value was associated with the given key and file
	 * @return a List<Object> value associated with the given key and file,
	 * 			or the default
	 * @throws BuildException if a problem occurred
	 */
	public default List<Object> getListFileVariable(String key, String file, List<Object> defaultValue) throws BuildException {
		// The default applies to a missing variable, not to an empty list.
		List<Object> typedValue = getListFileVariable(key, file);
		if (typedValue == null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Gets a List<Object> value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @return a List<Object> value associated with the given key and file
	 * @throws BuildException if a problem occurred
	 */
	@SuppressWarnings("unchecked")
	public default List<Object> getListFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// Because of erasure this cast checks only that the value is a List. Element types are
			// not checked here.
			return (List<Object>) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, "List<Object>"));
		}
	}
	
	/**
	 * Gets a List<String> value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @param defaultValue the default value, 
	 * 			if no value was associated with the given key and file
	 * @return a List<String> value associated with the given key and file,
	 * 			or the default
	 * @throws BuildException if a problem occurred
	 */
	public default List<String> getListStringFileVariable(String key, String file, List<String> defaultValue) throws BuildException {
		List<String> typedValue = getListStringFileVariable(key, file);
		if (typedValue == null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Gets a List<String> value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @return a List<String> value associated with the given key and file
	 * @throws BuildException if a problem occurred
	 */
	@SuppressWarnings("unchecked")
	public default List<String> getListStringFileVariable(String key, String file) throws BuildException {
		// A value that is not a List has already been turned into a BuildException by
		// getListFileVariable.
		List<? extends Object> value = (List<? extends Object>) getListFileVariable(key, file);
		if (value == null) {
			return null;
		}
		try {
			// Cast each entry so a non-String element fails here
			if((value.size()>0))
			{
				for(Object entry:value){
					// Each element is cast so that a non-String entry fails here rather than where
					// the list is later read. A null entry passes the cast, and an empty list
					// passes unchecked.
					String entrystring=(String)entry;
				}
			}
			// The list itself is returned after the check.
			return (List<String>) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, "List<String>"));
		}
	}
	
	/**
	 * Gets a Map<String, Object> value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @param defaultValue the default value, 
	 * 			if no value was associated with the given key and file
	 * @return a Map<String, Object> value associated with the given key and file,
	 * 			or the default
	 * @throws BuildException if a problem occurred
	 */
	public default Map<String, Object> getMapFileVariable(String key, String file, Map<String, Object> defaultValue) throws BuildException {
		Map<String, Object> typedValue = getMapFileVariable(key, file);
		if (typedValue == null) {
			return defaultValue;
		}
		return typedValue;
	}
	
	/**
	 * Gets a Map<String, Object> value associated with the key and file lookup
	 * @param key the key lookup
	 * @param file the file lookup
	 * @return a Map<String, Object> value associated with the given key and file
	 * @throws BuildException if a problem occurred
	 */
	@SuppressWarnings("unchecked")
	public default Map<String, Object> getMapFileVariable(String key, String file) throws BuildException {
		Object value = getFileVariable(key, file);
		try {
			// Only checks that the value is a Map; its keys and values are not checked.
			return (Map<String, Object>) value;
		} catch (ClassCastException error) {
			throw new BuildException(ZBuilderMessages.getMessage("TypableFileVariable_FAILED_TO_TYPECAST", value, key, file, "Map<String, Object>"));
		}
	}
}
