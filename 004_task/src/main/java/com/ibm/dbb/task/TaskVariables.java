package com.ibm.dbb.task;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.configuration.ConfigurationException;
import com.ibm.dbb.task.framework.Evaluate;
import com.ibm.dbb.task.framework.Orchestrator;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.variables.AbstractVariables;
import com.ibm.dbb.task.variables.TypableFileVariable;
import com.ibm.dbb.task.variables.internal.FileVariableValue;
import com.ibm.dbb.task.variables.internal.VariableFunction;
import com.ibm.dbb.task.variables.internal.VariableGroup;
import com.ibm.dbb.task.variables.internal.VariableValue;
import com.ibm.dbb.utils.FilePatternMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The programmatic interface for retrieving configuration data for the current task.
 * <p>
 * Task developers obtain an instance of TaskVariables from the constructor of the AbstractTask. 
 * Configuration variables can be retrieved from this object using the getVariable method:
 * <p>
 * <code>
 *   String myLocalVariable = (String)config.getVariable("my_var_1");
 * </code>
 * <p>
 * Variables are looked up through the variable groups in order of decreasing priority. File
 * variables are additionally matched against file patterns. When no value is found, the
 * BuildContext set on construction, if any, is searched as well during reference replacement.
 * <p>
 * A value may be a conditional selection, in which case the value of the first condition that
 * evaluates to true is used, or an append, in which case the values of all conditions that
 * evaluate to true are joined with the configured delimiter.
 * 
 * @see Evaluate
 */
public class TaskVariables extends AbstractVariables implements TypableFileVariable {
	
	private static final Logger logger = LoggerFactory.getLogger(TaskVariables.class);
	
	/** Function to call back to retrieve local variables. */
	private final VariableGetter defaultGetter = new VariableGetter();
	
	/**
	 * whether file variable gets should return default value without filepattern in value file path.
	 * Defaults to false.
	 */
	private boolean shouldFileGetsDefault;
	
	/**
	 * should this context object initiate a [0] group for holding the local values.
	 */
	private boolean hasWriteLayer;
	
	/** BuildContext reference for retrieving potentially useful variables from. */
	private BuildContext buildContext;
	
	
	/** Default constructor that creates a write layer and no BuildContext reference. */
	public TaskVariables() {
		// Always ends up with a write layer and no BuildContext, through the constructor below.
		this(false);
	}
	
	
	/**
	 * Constructor with the option to set the value of shouldFileGetsDefault.
	 * 
	 * @param   shouldFileGetsDefault - whether file variable gets should return default value
	 *          without filepattern in value file path.
	 */
	public TaskVariables(boolean shouldFileGetsDefault) {
		this(shouldFileGetsDefault, (BuildContext)null);
	}
	
	
	/**
	 * Constructor with the option to set the value of shouldFileGetsDefault and to set a 
	 * BuildContext reference to retrieve variables from.
	 * 
	 * @param   shouldFileGetsDefault - whether file variable gets should return default value
	 *          without filepattern in value file path.
	 * @param   buildContext - The BuildContext to retrieve variables from in the case of a failed
	 *          lookup. May be null, in which case only variables set in this TaskVariables object
	 *          and global context are retrieved.
	 */
	public TaskVariables(boolean shouldFileGetsDefault, BuildContext buildContext) {
		super();
		
		this.shouldFileGetsDefault = shouldFileGetsDefault;
		
		// Set unconditionally. This constructor always has a write layer, unlike the varargs
		// constructors, which default to none.
		hasWriteLayer = true;
		this.buildContext = buildContext;
		
		// create the [0] group where this Task's local variables will be set
		VariableGroup topLayer = new VariableGroup(new HashMap<>(), new HashMap<>());
		// Inserted at index 0 so local writes take priority over every group the superclass was
		// built with. prepare() clears index 0, so the write layer must stay in that position.
		getLookupOrder().add(0, topLayer);
	}
	
	
	/**
	 * Creates the TaskVariables from the supplied groups without a write layer. Treats
	 * groups[0] as the top level and searches up to groups[n-1].
	 * 
	 * @param	variables the array of variable groups to be looked up in
	 * 			order of decreasing priority.
	 * @throws	IllegalArgumentException if not at least one variable group
	 * 			is supplied as an argument.
	 */
	public TaskVariables(VariableGroup... variables) throws IllegalArgumentException {
		// No write layer here. Index 0 is the caller's first group, and prepare() leaves it
		// untouched.
		this(false, variables);
	}
	
	
	/**
	 * Constructor with the option to set shouldFileGetsDefault.
	 * 
	 * @param   shouldFileGetsDefault - whether file variable gets should return default value
	 *          without filepattern in value file path.
	 * @param   variables - The array of variable groups to be looked up in order
	 * 			of decreasing priority.
	 * @throws IllegalArgumentException if not at least one variable group is supplied as
	 *          an argument.
	 */
	public TaskVariables(boolean shouldFileGetsDefault, VariableGroup... variables) throws IllegalArgumentException {
		this(shouldFileGetsDefault, false, variables);
	}
	

	/**
	 * Constructor with the option for setting shouldFileGetsDefault and hasWriteLayer parameters.
	 * 
	 * @param   shouldFileGetsDefault - whether file variable gets should return default value
	 *          without filepattern in value file path.
	 * @param   hasWriteLayer - whether this TaskVariables object is initialized with a write layer.
	 * @param   variables - The array of variable groups to be looked up in order of
	 *          decreasing priority.
	 * @throws	IllegalArgumentException if not at least one variable group
	 * 			is supplied as an argument.
	 */
	public TaskVariables(boolean shouldFileGetsDefault, boolean hasWriteLayer, VariableGroup... variables) throws IllegalArgumentException {
		this(shouldFileGetsDefault, hasWriteLayer, (BuildContext)null, variables);
	}
	
	
	/**
	 * Constructor with the option for setting shouldFileGetsDefault, hasWriteLayer, 
	 * and buildContext parameters.
	 * 
	 * @param   shouldFileGetsDefault - whether file variable gets should return default value
	 *          without filepattern in value file path.
	 * @param   hasWriteLayer - whether this TaskVariables object is initialized with a write layer.
	 * @param   buildContext - The BuildContext to retrieve variables from in the case of a failed
	 *          lookup. May be null, in which case only variables set in this TaskVariables object
	 *          and global context are retrieved.
	 * @param   variables - The array of variable groups to be looked up in order of
	 *          decreasing priority.
	 */
	public TaskVariables(boolean shouldFileGetsDefault, boolean hasWriteLayer, BuildContext buildContext, VariableGroup... variables) {
		super(variables);
		
		this.shouldFileGetsDefault = shouldFileGetsDefault;
		this.hasWriteLayer = hasWriteLayer;
		this.buildContext = buildContext;
		
		//if a write layer is requested then construct it in front of the supplied groups
		if(this.hasWriteLayer) {
			VariableGroup topLayer = new VariableGroup(new HashMap<>(), new HashMap<>());
			// Shifts the supplied groups down by one, so groups[0] becomes index 1 of the lookup
			// order.
			getLookupOrder().add(0, topLayer);
		}
	}

	
	/** Clear the top layer, if there is one. */
	public void prepare() {
		if(hasWriteLayer) {
			// Only cleared when the write layer exists. Otherwise index 0 is a caller-supplied
			// group, and clearing it would wipe the caller's configuration.
			getLookupOrder().get(0).clear();
		}
	}

	@Override
	protected VariableGetter getDefaultGetter() {
		// Returns one shared instance. It holds no per-call state, unlike the file getter.
		return defaultGetter;
	}
	
	
	protected FileVariableGetter getFileGetter(String file) {
		// A new getter per call, bound to one file. References inside a value are then resolved
		// against that same file.
		return new FileVariableGetter(file);
	}
	
	
	protected boolean getShouldFileGetsDefault() {
		return shouldFileGetsDefault;
	}
	
	
	protected void setShouldFileGetsDefault(boolean shouldFileGetsDefault) {
		this.shouldFileGetsDefault = shouldFileGetsDefault;
	}
	
	
	@Override
	public Object getFileVariable(String key, String file) throws BuildException {
		// Uses the fallback setting chosen on construction, or the one set later through
		// setShouldFileGetsDefault.
		return getFileVariable(key, file, shouldFileGetsDefault);
	}
	
	
	public Object getFileVariable(String key, String file, boolean shouldFileGetsDefault) throws BuildException {
		/*
		 * exactly analogous to getVariable except the FileVariableValue
		 * requires an additional lookup step:
		 * 
		 * Given a local filename, we want to find the first pooled
		 * variable that contains that filename in its list of match
		 * patterns
		 */
		logger.trace(ZBuilderMessages.getMessage("TaskVariables_FILE_SEARCH", key, file));
		
		VariableValue value = getFileVariableValue(key, file, shouldFileGetsDefault);
		
		// Resolves references with a file-bound getter, so a reference inside the value sees the
		// same file's pattern matches.
		return replaceReferences(key, value, getFileGetter(file), referenceMetadata);
	}
	
	
	/**
	 * Search through this object's variable groups for a file variable with the provided
	 * key and filename. When one is found for which the file matches one of the FileVariableValue's
	 * match patterns, then return its value.
	 * 
	 * @param    key - The file variable key to search for.
	 * @param    file - The filename to try to match up against one of the file variable's match
	 *           patterns.
	 * @param    shouldFileGetsDefault - whether file variable gets should return default value
	 *           without filepattern in value file path.
	 * @return   A file variable matching this TaskVariables' groups for the provided key and file.
	 */
	private VariableValue getFileVariableValue(String key, String file, boolean shouldFileGetsDefault) {
		//for each variable group
		for(VariableGroup group : getLookupOrder()) {
			//check there are some pooled variables
			Map<String, FileVariableValue> fileVariables = group.getFileVariables();
			
			// Groups without a file-variable map are skipped rather than ending the search.
			if(fileVariables == null) {
				continue;
			}
			
			//check the group contains the supplied key
			if(fileVariables.containsKey(key)) {
				FileVariableValue fileVariableValue = fileVariables.get(key);
				
				// Null when none of the key's patterns match the file. The search then moves on to
				// lower-priority groups, so a higher group holding the key for other files does
				// not hide them.
				VariableValue value = fileVariableValue.getValue(file);
				
				if(value != null) {
					logger.trace(ZBuilderMessages.getMessage("TaskVariables_MATCHED_PATTERN", fileVariableValue.getLastMatch()));
					logger.trace(ZBuilderMessages.getMessage("AbstractVariables_SEARCH_RETURN", value.getValue(), value.getType(), value.getFileSource()));
					return value;
				}
			}
		}
		
		// The plain-variable fallback is tried only after every group has failed to match the
		// file.
		if(shouldFileGetsDefault) {
			logger.trace(ZBuilderMessages.getMessage("TaskVariables_FILE_SEARCH_FALLBACK"));
			
			return getVariableValue(key);
		}
		
		// Null here means no group matched and the fallback was off.
		return null;
	}
	
	
	/**
	 * Check whether this TaskVariables object contains the provided file variable key
	 * in any of its groups. If the key is not contained, then search BuildContext
	 * as well if one was set on construction of this TaskVariables.
	 * 
	 * @param   key - The key to check for in this TaskVariables and BuildContext.
	 * @param   file - the filename to crossreference with the file path.
	 * @return  true if the key is present in any of this object's variable groups;
	 *          otherwise, false
	 */
	public boolean contains(String key, String file) {
		return contains(key, file, true);
	}
	
	
	/**
	 * Check whether this TaskVariables object contains the provided file variable key
	 * in any of its groups. If true is passed into the searchContext parameter and the
	 * key is not contained, then search BuildContext as well if one was set on construction
	 * of this TaskVariables.
	 * 
	 * @param   key - The key to check for in this TaskVariables and BuildContext.
	 * @param   file - the filename to crossreference with the file path.
	 * @param   searchContext - whether to fall back on a lookup on this object's
	 * 			{@link BuildContext} if one exists.
	 * @return  true if the key is present in any of this object's variable groups;
	 *          otherwise, false
	 */
	public boolean contains(String key, String file, boolean searchContext) {
		return contains(key, file, searchContext, shouldFileGetsDefault);
	}
	
	
	/**
	 * Check whether this TaskVariables object contains the provided file variable key
	 * in any of its groups. If true is passed into the searchContext parameter and the
	 * key is not contained, then search BuildContext as well if one was set on construction
	 * of this TaskVariables.
	 * 
	 * @param   key - The key to check for in this TaskVariables and BuildContext.
	 * @param   file - the filename to crossreference with the file path.
	 * @param   searchContext - whether to fall back on a lookup on this object's
	 * 			{@link BuildContext} if one exists.
	 * @param   shouldFileGetsDefault - whether file variable gets should return default value
	 *          without filepattern in value file path.
	 * @return  true if the key is present in any of this object's variable groups;
	 *          otherwise, false
	 */
	public boolean contains(String key, String file, boolean searchContext, boolean shouldFileGetsDefault) {
		// Uses the same matching as getFileVariableValue. A key whose patterns do not match this
		// file counts as absent unless the default fallback is on.
		boolean result = getFileVariableValue(key, file, shouldFileGetsDefault) != null;
		
		//search on the build context if none found and it isn't null
		if(searchContext && buildContext != null && !result) {
			// The BuildContext fallback checks the key only; the file plays no part. A key set
			// there to null still counts as present.
			result = buildContext.contains(key);
		}
		
		return result;
	}
	
	
	@Override
	public boolean contains(String key) {
		return contains(key, true);
	}
	
	
	/**
	 * Check whether this TaskVariables object contains the provided variable key
	 * in any of its groups. If true is passed into the searchContext parameter and the
	 * key is not contained, then search BuildContext as well if one was set on construction
	 * of this TaskVariables.
	 * 
	 * @param   key - The key to check for in this TaskVariables and BuildContext.
	 * @param   searchContext - whether to fall back on a lookup on this object's
	 * 			{@link BuildContext} if one exists.
	 * @return  true if the key is present in any of this object's variable groups;
	 *          otherwise, false
	 */
	public boolean contains(String key, boolean searchContext) {
		// A key whose looked-up value is null counts as absent here, before the BuildContext is
		// consulted.
		boolean result = getVariableValue(key) != null;
		
		//search on the build context if none found and it isn't null
		if(searchContext && buildContext != null && !result) {
			result = buildContext.contains(key);
		}
		
		return result;
	}
	
	
	/**
	 * Get the BuildContext set to this TaskVariables object.
	 * 
	 * @return   The BuildContext set to this TaskVariables, or null if none was set.
	 */
	public BuildContext getBuildContext() {
		return buildContext;
	}

	
	/**
	 * Now that we have accepted an appropriate value for the variable, we have to provide
	 * any processing required by the value type:
	 * <ul>
	 *   <li> no value - we proceed no further, return null
	 *   <li> SELECT - the value of the first condition that evaluates to true, else the base value
	 *   <li> APPEND - the base value followed by the values of all conditions that evaluate
	 *        to true, joined with the delimiter
	 *   <li> Others: we are fine to return the value as is
	 * </ul>
	 */
	private Object constructVariableValue(VariableValue value, String file) throws BuildException {
		if(value == null) {
			return null;
		}
		
		// Conditions are tried in order, and the first true one wins, so their order decides the
		// result. The base value, possibly null, is returned when none is true.
		if(value.getType() == VariableValue.ConditionalType.SELECT) {
			Object selectValue = value.getValue();
			
			// test each condition with the usual evaluate command
			for(VariableValue.Conditional condition : value.getConditionalValues()) {
				// if there is a match then return the value
				if(Evaluate.eval(this, file, condition.getCondition())) {
					selectValue = condition.getValue();
					break; //additional conditions won't change this
				}
			}
			
			logger.trace(ZBuilderMessages.getMessage("AbstractVariables_CONSTRUCT_VALUE", VariableValue.ConditionalType.SELECT, selectValue));
			
			return selectValue;
		} else if(value.getType() == VariableValue.ConditionalType.APPEND) {
			// append delimit list of all values whose conditions evaluate true
			String startString = stringifyAppendValue(value.getValue() == null ? "" : value.getValue(), value.getDelimiter());
			StringBuilder appendValue = new StringBuilder(startString);
			
			boolean isFirstMatch = true;
			// test each condition with the usual evaluate command
			for(VariableValue.Conditional condition : value.getConditionalValues()) {
				// if there is a match then add the value
				if(Evaluate.eval(this, file, condition.getCondition())) {
					// skip the delimiter only for the first match when there is no base value
					if(isFirstMatch && value.getValue() == null) {
						isFirstMatch = false;
					} else {
						appendValue.append(value.getDelimiter());
					}
					
					String appendString = stringifyAppendValue(condition.getValue(), value.getDelimiter());
					
					appendValue.append(appendString);
				}
			}
			
			logger.trace(ZBuilderMessages.getMessage("AbstractVariables_CONSTRUCT_VALUE", VariableValue.ConditionalType.APPEND, appendValue));
			
			// APPEND always yields a String, even when no condition is true.
			return appendValue.toString();
		} else {
			// simple value
			return value.getValue();
		}
	}
	
	
	/**
	 * Sets a file-pattern specific variable in the current context
	 * 
	 * @param	key to lookup
	 * @param	value to associate with key
	 * @param	filePattern the file pattern to assign the value for
	 * @return	true if the variable could be set
	 * @throws	ConfigurationException if the variable could not be set
	 */
	public boolean setFileVariable(String key, Object value, String filePattern) throws ConfigurationException {
		FilePatternMatcher matcher = new FilePatternMatcher(filePattern);
		
		return setFileVariable(key, value, matcher);
	}
	
	
	/**
	 * Sets a file-pattern specific variable in the current context
	 * 
	 * @param	key to lookup
	 * @param	value to associate with key
	 * @param	filePatterns the list of file patterns to assign the value for
	 * @return	true if the variable could be set
	 * @throws	ConfigurationException if the variable could not be set
	 */
	public boolean setFileVariable(String key, Object value, List<String> filePatterns) throws ConfigurationException {
		FilePatternMatcher matcher = new FilePatternMatcher(filePatterns);
		
		return setFileVariable(key, value, matcher);
	}
	
	
	private boolean setFileVariable(String key, Object value, FilePatternMatcher matcher) throws ConfigurationException {
		//provide a source indicator for the var
		String fileSource = Orchestrator.getLastExecutedTask();
		
		// Checked before any group is touched, so a rejected key leaves every group unchanged.
		if(isRestricted(key)) {
			throw new ConfigurationException(ZBuilderMessages.getMessage("AbstractVariables_RESTRICTED_KEY_WRITE", key));
		}
		
		//we will write to the first variable group that holds file variables
		for(VariableGroup group : getLookupOrder()) {
			Map<String, FileVariableValue> fileVariables = group.getFileVariables();
			
			if(fileVariables == null) {
				continue;
			}
			
			if(fileVariables.containsKey(key)) {
				//now we can set the value
				FileVariableValue fileVariableValue = fileVariables.get(key);
				
				// Adds the matcher to the existing entry rather than replacing the entry, so
				// patterns set earlier for this key stay in place.
				fileVariableValue.setValue(value, matcher, false, fileSource);
				
				// The loop never goes past the first group that has a file-variable map, whether
				// or not the key already exists there.
				return true;
			} else {
				//we need to add new variable with this pattern set
				FileVariableValue fileVariableValue = new FileVariableValue(value, matcher, fileSource);
				// A new entry can shadow the same key in lower groups, but only for files its
				// patterns match. Other files still fall through to those groups.
				fileVariables.put(key, fileVariableValue);
				
				return true;
			}
		}
		
		/*
		 * if we got here then no group holds file variables, so there is
		 * nowhere to add the variable to
		 */
		logger.warn(ZBuilderMessages.getMessage("AbstractVariables_NO_WRITE_LAYER", fileSource));
		
		// Nothing was written. The caller gets false and a logged warning, not an exception.
		return false;
	}
	
	
	public Object replaceReferences(Object obj, String file) throws BuildException {
		// No key is given here. The object is resolved the same way as a file variable's value,
		// against the given file.
		return replaceReferences((String)null, obj, getFileGetter(file), referenceMetadata);
	}
	
	
	//lookup callback used for reference replacement
	private class VariableGetter implements VariableFunction {

		@Override
		public Object apply(String key) {
			logger.trace(ZBuilderMessages.getMessage("TaskVariables_REFERENCE_REPLACEMENT_BASIC_SEARCH", key));
			
			// Local groups are searched first. The BuildContext is only consulted when no group
			// yields a value.
			Object value = getVariableValue(key);
			
			//get from context if no value was found here
			if(value == null && buildContext != null) {
				logger.trace(ZBuilderMessages.getMessage("TaskVariables_REFERENCE_REPLACEMENT_SEARCH_FALLBACK"));
				
				value = buildContext.getVariable(key);
			}
			
			return value;
		}

		@Override
		public Object constructVariableValue(VariableValue value)
				throws BuildException {
			// Builds the value without a file, so any conditions are evaluated with no file bound.
			return TaskVariables.this.constructVariableValue(value);
		}
	}
	
	
	//file specific lookup callback used for reference replacement
	private class FileVariableGetter implements VariableFunction {
		private String file;
		
		public FileVariableGetter(String file) {
			this.file = file;
		}
	
		@Override
		public Object apply(String key) {
			logger.trace(ZBuilderMessages.getMessage("TaskVariables_REFERENCE_REPLACEMENT_FILE_SEARCH", key, file));
			
			// Always passes true, so references made from file variables can resolve to plain
			// variables regardless of shouldFileGetsDefault.
			Object value = getFileVariableValue(key, file, true);
			
			//get from context if no value was found here
			if(value == null && buildContext != null) {
				logger.trace(ZBuilderMessages.getMessage("TaskVariables_REFERENCE_REPLACEMENT_SEARCH_FALLBACK"));
				
				value = buildContext.getVariable(key);
			}
			
			return value;
		}
		
		@Override
		public Object constructVariableValue(VariableValue value)
				throws BuildException {
			// Passes the bound file, so SELECT and APPEND conditions are evaluated against it.
			return TaskVariables.this.constructVariableValue(value, file);
		}
	}

}
