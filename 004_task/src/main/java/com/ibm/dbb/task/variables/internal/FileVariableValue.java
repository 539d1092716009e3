/*
 * Keeps one variable's values per file pattern, in the order the patterns were first defined. Each
 * setValue overload falls through to the full form, which turns a pattern list into a
 * FilePatternMatcher. It then either redefines the VariableValue already held under an equal
 * matcher or adds a new entry. getValue walks the entries newest-first and returns the first whose
 * matcher accepts the file, recording that matcher's text for getLastMatch. The restricted flag
 * only rises through setValue; setIsRestricted is the only way to lower it.
 */
package com.ibm.dbb.task.variables.internal;

import com.ibm.dbb.task.variables.internal.VariableValue.Conditional;
import com.ibm.dbb.task.variables.internal.VariableValue.ConditionalType;
import com.ibm.dbb.utils.FilePatternMatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Stores a mapping of variable values defined for specific file patterns.
 */
public class FileVariableValue {
	
	/**
	 * Insertion order is what gives later patterns precedence in getValue, so this must stay an
	 * ordered map.
	 */
	private Map<FilePatternMatcher, VariableValue> valueMap = new LinkedHashMap<FilePatternMatcher, VariableValue>();
	/**
	 * True when any value added through setValue was restricted; the map's values keep their own
	 * flags.
	 */
	private boolean isRestricted = false;
	/**
	 * The matcher text from the last successful getValue; a miss or clear leaves the older text in
	 * place.
	 */
	private String lastMatch;
	
	/**
	 * The shorter constructors and setValue overloads default to unrestricted,
	 * ConditionalType.NONE and a null delimiter.
	 */
	public FileVariableValue(Object value, List<String> filePatterns, String fileSource) {
		this(value, filePatterns, false, fileSource);
	}
	
	public FileVariableValue(Object value, List<String> filePatterns, boolean isRestricted, String fileSource) {
		this(value, null, ConditionalType.NONE, filePatterns, isRestricted, fileSource);
	}
	
	public FileVariableValue(Object value, List<Conditional> conditionalValues, ConditionalType type, List<String> filePatterns, boolean isRestricted, String fileSource) {
		this(value, conditionalValues, type, null, filePatterns, isRestricted, fileSource);
	}
	
	public FileVariableValue(Object value, List<Conditional> conditionalValues, ConditionalType type, String delimiter, List<String> filePatterns, boolean isRestricted, String fileSource) {
		setValue(value, conditionalValues, type, delimiter, filePatterns, isRestricted, fileSource);
	}

	public FileVariableValue(Object value, FilePatternMatcher matcher, String fileSource) {
		this(value, matcher, false, fileSource);
	}
	
	public FileVariableValue(Object value, FilePatternMatcher matcher, boolean isRestricted, String fileSource) {
		this(value, null, ConditionalType.NONE, matcher, isRestricted, fileSource);
	}
	
	public FileVariableValue(Object value, List<Conditional> conditionalValues, ConditionalType type, FilePatternMatcher matcher, boolean isRestricted, String fileSource) {
		this(value, conditionalValues, type, null, matcher, isRestricted, fileSource);
	}
	
	public FileVariableValue(Object value, List<Conditional> conditionalValues, ConditionalType type, String delimiter, FilePatternMatcher matcher, boolean isRestricted, String fileSource) {
		setValue(value, conditionalValues, type, delimiter, matcher, isRestricted, fileSource);
	}

	/**
	 * Returns the live map, so a caller that changes it, such as a merge that calls putAll,
	 * changes this object and its precedence order.
	 */
	public Map<FilePatternMatcher, VariableValue> getValueMap() {
		return valueMap;
	}

	public boolean isRestricted() {
		return isRestricted;
	}
	
	public void setIsRestricted(boolean isRestricted) {
		this.isRestricted = isRestricted;
	}

	public void setValue(Object value, List<String> filePatterns, String fileSource) {
		setValue(value, filePatterns, false, fileSource);
	}
	
	public void setValue(Object value, List<String> filePatterns, boolean isRestricted, String fileSource) {
		setValue(value, null, ConditionalType.NONE, filePatterns, isRestricted, fileSource);
	}

	public void setValue(Object value, List<Conditional> conditionalValues, ConditionalType type, List<String> filePatterns, boolean isRestricted, String fileSource) {
		setValue(value, conditionalValues, type, null, filePatterns, isRestricted, fileSource);
	}
	
	public void setValue(Object value, List<Conditional> conditionalValues, ConditionalType type, String delimiter, List<String> filePatterns, boolean isRestricted, String fileSource) {
		// A new matcher is built on every call; reuse of an entry depends on it being equal to a
		// key already in the map.
		FilePatternMatcher matcher = new FilePatternMatcher(filePatterns);
		setValue(value, conditionalValues, type, delimiter, matcher, isRestricted, fileSource);
	}

	public void setValue(Object value, FilePatternMatcher matcher, String fileSource) {
		setValue(value, matcher, false, fileSource);
	}
	
	public void setValue(Object value, FilePatternMatcher matcher, boolean isRestricted, String fileSource) {
		setValue(value, null, ConditionalType.NONE, matcher, isRestricted, fileSource);
	}

	public void setValue(Object value, List<Conditional> conditionalValues, ConditionalType type, FilePatternMatcher matcher, boolean isRestricted, String fileSource) {
		setValue(value, conditionalValues, type, null, matcher, isRestricted, fileSource);
	}
	
	public void setValue(Object value, List<Conditional> conditionalValues, ConditionalType type, String delimiter, FilePatternMatcher matcher, boolean isRestricted, String fileSource) {
		// A false argument never clears a flag that an earlier definition set.
		if (isRestricted) {
			this.isRestricted = true;
		}
		// Redefining an existing pattern updates its value in place, so the entry keeps its
		// original position and precedence. For example, defining A, then B, then A again still
		// lets B win for files that match both.
		if (valueMap.containsKey(matcher)) {
			valueMap.get(matcher).setValue(value, conditionalValues, type, delimiter, isRestricted, fileSource);
		} else {
			VariableValue variableValue = new VariableValue(value, conditionalValues, type, delimiter, isRestricted, fileSource);
			valueMap.put(matcher, variableValue);
		}
	}

	public VariableValue getValue(String file) {
		// File pattern variable values are compared last to first (last defined value has precedence)
		ListIterator<FilePatternMatcher> iterator = (new ArrayList<FilePatternMatcher>(valueMap.keySet())).listIterator(valueMap.size());
		while (iterator.hasPrevious()) {
			FilePatternMatcher matcher = iterator.previous();
			if (matcher.matches(file)) {
				lastMatch = matcher.toString();
				return valueMap.get(matcher);
			}
		}
		// A null result means no pattern matched; lastMatch is not changed.
		return null;
	}
	
	/**
	 * Keeps isRestricted and lastMatch as they were.
	 */
	public void clear() {
		valueMap.clear();
	}
	
	public String getLastMatch() {
		return lastMatch;
	}

}
