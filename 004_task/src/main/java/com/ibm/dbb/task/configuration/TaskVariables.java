package com.ibm.dbb.task.configuration;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.configuration.VariableValue.Conditional;
import com.ibm.dbb.task.configuration.VariableValue.ConditionalType;
import com.ibm.dbb.task.framework.Evaluate;
import com.ibm.dbb.task.framework.Orchestrator;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.utils.FilePatternMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A VariableLookup that will replace references to simple values when doing the
 * lookup
 * 
 */
@SuppressWarnings("serial")
public class TaskVariables extends AbstractVariables implements TypableFileVariable {

	private final static Logger logger = LoggerFactory.getLogger(TaskVariables.class);
	/**
	 * Holds no per-file state, so one instance serves every non-file lookup.
	 */
	private final VariableGetter defaultGetter = new VariableGetter();
	private boolean shouldFileGetsDefault;
	private boolean hasWriteLayer;
	private BuildContext buildContext;
	
	/**
	 * Constructor with a write layer
	 *
	 */
	public TaskVariables() {
		this(false);
	}

	/**
	 * Constructor with a write layer
	 * 
	 * @param shouldFileGetsDefault a flag to indicate whether a file lookup 
	 * 		should fall back on this variables default group
	 *
	 */
	public TaskVariables(boolean shouldFileGetsDefault) {
		this(shouldFileGetsDefault, (BuildContext) null);
	}

	public TaskVariables(boolean shouldFileGetsDefault, BuildContext buildContext) {
		super();
		
		this.shouldFileGetsDefault = shouldFileGetsDefault;
		// This constructor always has a write layer, though it takes no hasWriteLayer flag.
		this.hasWriteLayer = true;
		this.buildContext = buildContext;
		
		// Add new file variable group at the beginning for writes
		VariableGroup group = new VariableGroup(new HashMap<String, FileVariableValue>(), new HashMap<String, VariableValue>());
		// The write group has a non-null file-variable map, so setFileVariable, which writes to
		// the first group with such a map, writes here.
		getLookupOrder().add(0, group);
	}

	
	/**
	 * Constructor with the given lookup groups
	 * 
	 * @param properties the variable groups
	 */
	protected TaskVariables(VariableGroup... properties) throws IllegalArgumentException {
		this(false, properties);
	}

	/**
	 * Constructor with the given lookup groups
	 * 
	 * @param properties the variable groups
	 */
	protected TaskVariables(boolean shouldFileGetsDefault, VariableGroup... properties) throws IllegalArgumentException {
		this(shouldFileGetsDefault, false, properties);
	}

	/**
	 * Constructor with the given lookup groups
	 * 
	 * @param properties the variable groups
	 */
	protected TaskVariables(boolean shouldFileGetsDefault, boolean hasWriteLayer, VariableGroup... properties) throws IllegalArgumentException {
		this(shouldFileGetsDefault, hasWriteLayer, null, properties);
	}
	
	/**
	 * Constructor with the given lookup groups and the build context
	 * 
	 * @param properties the variable groups
	 */
	protected TaskVariables(boolean shouldFileGetsDefault, boolean hasWriteLayer, BuildContext buildContext, VariableGroup... properties) {
		super(properties);
		
		this.shouldFileGetsDefault = shouldFileGetsDefault;
		this.hasWriteLayer = hasWriteLayer;
		this.buildContext = buildContext;
		
		if (this.hasWriteLayer) {
			// Add new file variable group at the beginning for writes
			VariableGroup group = new VariableGroup(new HashMap<String, FileVariableValue>(), new HashMap<String, VariableValue>());
			// Index 0 makes written values take priority over every supplied group.
			getLookupOrder().add(0, group);
		}
	}
	
	public void prepare() {
		if (hasWriteLayer) {
			// Empties the write layer so values written before do not carry over. This relies on
			// the write layer staying at index 0.
			getLookupOrder().get(0).clear();
		}
	}
	
	@Override
	protected VariableGetter getDefaultGetter() {
		return defaultGetter;
	}
	
	protected FileVariableGetter getFileGetter(String file) {
		return new FileVariableGetter(file);
	}
	
	protected boolean getShouldFileGetsDefault() {
		return shouldFileGetsDefault;
	}
	
	protected void setShouldFileGetsDefault(boolean shouldFileGetsDefault) {
		this.shouldFileGetsDefault = shouldFileGetsDefault;
	}
	
	/**
	 * @param key the key to lookup
	 * @param file the file to lookup
	 * 
	 * @return the value associated with the specified key and file,
	 * 		with references replaced
	 * @throws BuildException 
	 *
	 */
	@Override
	public Object getFileVariable(String key, String file) throws BuildException {
		// Uses the fallback setting given at construction or by setShouldFileGetsDefault.
		return getFileVariable(key, file, shouldFileGetsDefault);
	}

	/**
	 * @param key the key to lookup
	 * @param file the file to lookup
	 * @param shouldFileGetsDefault whether a default value should be consulted
	 * 
	 * @return the value associated with the specified key and file,
	 * 		with references replaced
	 * @throws BuildException 
	 *
	 */
	public Object getFileVariable(String key, String file, boolean shouldFileGetsDefault) throws BuildException {
		
		logger.trace(ZBuilderMessages.getMessage("TaskVariables_FILE_SEARCH", key, file));
		VariableValue value = getFileVariableValue(key, file, shouldFileGetsDefault);
		
		// References are resolved with a getter bound to the same file, so nested references see
		// file-specific values as well.
		return replaceReferences(key, value, getFileGetter(file), referenceMetadata);
	}
	
	// Find a file variable
	private VariableValue getFileVariableValue(String key, String file, boolean shouldFileGetsDefault) {
		// Groups are searched in lookup order. A group that has the key but no pattern matching
		// the file does not end the search.
		for (VariableGroup group : getLookupOrder()) {
			Map<String, FileVariableValue> fileVariables = group.getFileVariables();
			if (fileVariables != null && fileVariables.containsKey(key)) {
				FileVariableValue fileVariableValue = fileVariables.get(key);
				VariableValue value = fileVariableValue.getValue(file);
				
				if (value != null) {
					logger.trace(ZBuilderMessages.getMessage("TaskVariables_MATCHED_PATTERN", fileVariableValue.getLastMatch()));
					logger.trace(ZBuilderMessages.getMessage("AbstractVariables_SEARCH_RETURN", value.getValue(), value.getType(), value.getFileSource()));
					return value;
				}
			}
		}
		
		// The non-file value is used only when no group had a matching pattern.
		if (shouldFileGetsDefault) {
			logger.trace(ZBuilderMessages.getMessage("TaskVariables_FILE_SEARCH_FALLBACK"));
			return getVariableValue(key);
		}
		return null;
	}
	
	/**
	 * Checks if this group contains a file variable, or search the context 
	 * 
	 * @param key the key to lookup
	 * @param file the file to lookup
	 * 
	 * @return whether this group or the context contains variable
	 * @see {@link #contains(String, String, boolean)}
	 *
	 */
	public boolean contains(String key, String file) {
		return contains(key, file, true);
	}
	
	/**
	 * Checks if the group contains a file variable, or optionally searches the context also
	 * 
	 * @param key the key to lookup
	 * @param file the file to lookup
	 * @param searchContext whether to search the context also
	 * 
	 * @return whether this group or the context contains variable
	 * @see {@link #contains(String, String, boolean, boolean)}
	 *
	 */
	public boolean contains(String key, String file, boolean searchContext) {
		return contains(key, file, searchContext, shouldFileGetsDefault);
	}

	/**
	 * Checks if the group contains a file variable, or optionally searches both the context and the default group also
	 * 
	 * @param key the key to lookup
	 * @param file the file to lookup
	 * @param searchContext whether to search the context also
	 * @param shouldFileGetsDefault whether to search the default group also
	 * 
	 * @return whether this group or the context contains variable
	 *
	 */
	public boolean contains(String key, String file, boolean searchContext, boolean shouldFileGetsDefault) {
		boolean result = getFileVariableValue(key, file, shouldFileGetsDefault) != null;
		// The build context is asked only when nothing was found locally and a context was given.
		if (searchContext && buildContext != null && !result) {
			result = buildContext.contains(key); 
		}
		return result;
	}
	
	
	/**
	 * Checks if this group contains a variable, or search the context 
	 * 
	 * @param key the key to lookup
	 * 
	 * @return whether this group or the context contains variable
	 * @see {@link #contains(String, boolean)}
	 *
	 */
	@Override
	public boolean contains(String key) {
		return contains(key, true);
	}
	
	/**
	 * Checks if the group contains a variable, or optionally searches the context also
	 * 
	 * @param key the key to lookup
	 * @param searchContext whether to search the context also
	 * 
	 * @return whether this group or the context contains variable
	 *
	 */
	public boolean contains(String key, boolean searchContext) {
		boolean result = getVariableValue(key) != null;
		if (searchContext && buildContext != null && !result) {
			result = buildContext.contains(key);
		}
		return result;
	}
	
	private Object constructVariableValue(VariableValue value, String file) throws BuildException {
		if (value == null) {
			return null;
		}

		// For SELECT, the first condition that holds supplies the value. When none holds, the base
		// value is returned, which may be null.
		if (value.getType() == ConditionalType.SELECT) {

			Object selectValue = value.getValue();

			// Check each conditional value to see if the condition is met
			for (Conditional condition : value.getConditionalValues()) {
				// Conditions are evaluated against these same variables for the same file, so they
				// can refer to other file variables.
				if (Evaluate.eval(this, file, condition.getCondition())) {
					selectValue = condition.getValue();
					break;
				}
			}
			
			logger.trace(ZBuilderMessages.getMessage("AbstractVariables_CONSTRUCT_VALUE", ConditionalType.SELECT, selectValue));
			return selectValue;
		} else if (value.getType() == ConditionalType.APPEND) {

			// A null base value starts from empty text, so APPEND always yields a String, even
			// when no condition holds.
			String startString = stringifyAppendValue(value.getValue() == null ? "" : value.getValue(), value.getDelimiter());
			
			StringBuilder appendValue = new StringBuilder(startString);
			boolean isFirstMatch = true;

			// Check each conditional value to see if the condition is met
			for (Conditional condition : value.getConditionalValues()) {
				if (Evaluate.eval(this, file, condition.getCondition())) {
					
					// A delimiter precedes every match when there is a base value, and without one
					// the first match is written bare. For example, base B, delimiter D and
					// matches X and Y give B D X D Y joined; with a null base they give X D Y.
					if (!isFirstMatch || value.getValue() != null) {
						appendValue.append(value.getDelimiter());
					} else {
						isFirstMatch = false;
					}
					
					String appendString = stringifyAppendValue(condition.getValue(), value.getDelimiter());
					appendValue.append(appendString);
				}
			}

			logger.trace(ZBuilderMessages.getMessage("AbstractVariables_CONSTRUCT_VALUE", ConditionalType.APPEND, appendValue));
			return appendValue.toString();
		} else { // ConditionalType.NONE
			return value.getValue();
		}
	}

	/**
	 * Sets a writable file variable for the specified file pattern.
	 * 
	 * @param key the key of the variable
	 * @param value the value
	 * @param filePattern the file pattern the variable applies to
	 * 
	 * @return whether the value could be set 
	 * @throws ConfigurationException if a restricted property key write was attempted.
	 *
	 */
	public boolean setFileVariable(String key, Object value, String filePattern) throws ConfigurationException {
		FilePatternMatcher matcher = new FilePatternMatcher(filePattern);
		return setFileVariable(key, value, matcher);
	}
	
	/**
	 * Sets a writable file variable for the specified set of file patterns.
	 * 
	 * @param key the key of the variable
	 * @param value the value
	 * @param filePatterns the file patterns the variable applies to
	 * 
	 * @return boolean whether the value could be set 
	 * @throws ConfigurationException if a restricted property key write was attempted.
	 *
	 */
	public boolean setFileVariable(String key, Object value, List<String> filePatterns) throws ConfigurationException {
		FilePatternMatcher matcher = new FilePatternMatcher(filePatterns);
		return setFileVariable(key, value, matcher);
	}
	
	// Set a writable file variable for the specified file pattern matcher
	@SuppressWarnings("deprecation")
	private boolean setFileVariable(String key, Object value, FilePatternMatcher matcher) throws ConfigurationException {
		// Recorded as the source of the written value.
		String fileSource = Orchestrator.getLastExecutedTask();
		
		// Check for restricted keys
		if (isRestricted(key)) {
			throw new ConfigurationException(ZBuilderMessages.getMessage("AbstractVariables_RESTRICTED_KEY_WRITE", key));
		}
		
		// Write to the first group that holds file variables
		for (VariableGroup group : getLookupOrder()) {
			Map<String, FileVariableValue> fileVariables = group.getFileVariables();
			
			if (fileVariables == null) {
				continue;
			}
			
			if (fileVariables.containsKey(key)) {		
				FileVariableValue fileVariableValue = fileVariables.get(key);
				// Passing false never marks the entry restricted. A new pattern is added last in
				// this key's map and so takes precedence over the patterns already there.
				fileVariableValue.setValue(value, matcher, false, fileSource);
				return true;
			} else {
				FileVariableValue fileVariableValue = new FileVariableValue(value, matcher, fileSource);
				fileVariables.put(key, fileVariableValue);
				return true;
			}
		}
		// Reached only when no group in the lookup order has a file-variable map.
		logger.warn(ZBuilderMessages.getMessage("AbstractVariables_NO_WRITE_LAYER", fileSource));
		return false;
	}
	
	
	/**
	 * Examines variables present in a string and replaces references.
	 * 
	 * @param in the object to replace references in
	 * @param file the file pattern to consider for file variables
	 * @return the object with replaced references
	 * @throws BuildException
	 */
	public Object replaceReferences(Object in, String file) throws BuildException {
		return replaceReferences(null, in, getFileGetter(file), referenceMetadata);
	}
	
	private class VariableGetter implements VariableFunction {
		@Override
		public Object apply(String key) {
			logger.trace(ZBuilderMessages.getMessage("TaskVariables_REFERENCE_REPLACEMENT_BASIC_SEARCH", key));
			Object value = getVariableValue(key);
			// Falls back to the build context only when the local value is null.
			if (value == null && buildContext != null) {
				logger.trace(ZBuilderMessages.getMessage("TaskVariables_REFERENCE_REPLACEMENT_SEARCH_FALLBACK"));
				value = buildContext.getVariable(key);
			}
			return value;
		}
		
		@Override
		public Object constructVariableValue(VariableValue value) throws BuildException {
			return TaskVariables.this.constructVariableValue(value);
		}
	}
	
	private class FileVariableGetter implements VariableFunction {
		
		private String file;
		
		public FileVariableGetter(String file) {
			this.file = file;
		}
		
		@Override
		public Object apply(String key) {
			logger.trace(ZBuilderMessages.getMessage("TaskVariables_REFERENCE_REPLACEMENT_FILE_SEARCH", key, file));
			// References met while resolving a file variable always fall back to non-file values,
			// whatever shouldFileGetsDefault is set to.
			Object value = getFileVariableValue(key, file, true);
			if (value == null && buildContext != null) {
				logger.trace(ZBuilderMessages.getMessage("TaskVariables_REFERENCE_REPLACEMENT_SEARCH_FALLBACK"));
				value = buildContext.getVariable(key);
			}
			return value;
		}
		
		@Override
		public Object constructVariableValue(VariableValue value) throws BuildException {
			return TaskVariables.this.constructVariableValue(value, file);
		}
	}

}
