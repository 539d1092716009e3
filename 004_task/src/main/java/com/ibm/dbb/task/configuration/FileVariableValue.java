/*
 * Keeps the values of one variable, each tied to a file pattern matcher, and picks the one that
 * applies to a given file. Every constructor and setValue overload fills in defaults (not
 * restricted, ConditionalType.NONE, null delimiter, or a matcher built from the pattern list) and
 * ends in the seven-argument matcher form of setValue. That form updates or appends an entry in an
 * insertion-ordered map. getValue scans the entries newest first and records which matcher
 * answered, which getLastMatch then reports.
 */
package com.ibm.dbb.task.configuration;

import com.ibm.dbb.task.configuration.VariableValue.Conditional;
import com.ibm.dbb.task.configuration.VariableValue.ConditionalType;
import com.ibm.dbb.utils.FilePatternMatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 
 * A variable value that has a direct descendent to a key within a VariableGroup
 * 
 * Stores a value and a list of FilePatternMatchers
 * 
 */
public class FileVariableValue {
	
	/**
	 * Insertion order is what getValue relies on; updating a matcher already present keeps its
	 * original position rather than moving it to the end.
	 */
	private Map<FilePatternMatcher, VariableValue> valueMap = new LinkedHashMap<FilePatternMatcher, VariableValue>();
	/**
	 * setValue can only raise this flag; only setIsRestricted can lower it again.
	 */
	private boolean isRestricted = false;
	/**
	 * Set only on a successful getValue and left alone by misses and clear, so it can describe an
	 * earlier lookup.
	 */
	private String lastMatch;
	
	/**
	 * Each overload without conditionals uses ConditionalType.NONE with no conditional list and a
	 * null delimiter.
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
	 * Returns the live map, so changes made by a caller alter later lookups.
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
		// A new matcher is built on every call; it reuses an existing entry only if the map treats
		// it as an equal key.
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
		// Passing false leaves an earlier restriction in place.
		if (isRestricted) {
			this.isRestricted = true;
		}

		// A matcher the map already holds gets its VariableValue updated in place. A new matcher
		// is appended last, so getValue tries it first.
		if (valueMap.containsKey(matcher)) {
			valueMap.get(matcher).setValue(value, conditionalValues, type, delimiter, isRestricted, fileSource);
		} else {
			VariableValue variableValue = new VariableValue(value, conditionalValues, type, delimiter, isRestricted, fileSource);
			valueMap.put(matcher, variableValue);
		}
	}

	public VariableValue getValue(String file) {

		// Search from the most recently added matcher backwards
		ListIterator<FilePatternMatcher> iterator = new ArrayList<FilePatternMatcher>(valueMap.keySet()).listIterator(valueMap.size());
		// The keys are copied to a list because the map's key set cannot be walked backwards;
		// listIterator(size) starts past the last entry. With matchers A, B, C added in that order
		// and a file matched by A and C, C's value is returned.
		while (iterator.hasPrevious()) {
			FilePatternMatcher matcher = iterator.previous();
			if (matcher.matches(file)) {
				lastMatch = matcher.toString();
				return valueMap.get(matcher);
			}
		}
		// An empty map, or a file that no matcher accepts, gives null.
		return null;
	}

	/**
	 * Only the entries are removed; isRestricted and lastMatch keep their values.
	 */
	public void clear() {
		valueMap.clear();
	}

	public String getLastMatch() {
		return lastMatch;
	}
}
