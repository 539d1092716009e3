/*
 * Turns a condition value from the YAML into three lists: eval statements, and names of variables
 * that must exist or must not exist. The value may be a single string, read as one eval statement,
 * or a map whose "eval", "exists" and "notExists" keys each hold a string or a list of strings;
 * null and other types leave the lists untouched.
 */
package com.ibm.dbb.task.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Condition {
	public static final String EVAL_KEY = "eval";
	public static final String EXISTS_KEY = "exists";
	public static final String NOT_EXISTS_KEY = "notExists";
	
	private List<String> evalStatements = new ArrayList<String>(); 
	private List<String> existVariables = new ArrayList<String>();
	private List<String> notExistVariables = new ArrayList<String>();
	
	public List<String> getEvalStatements() {
		return evalStatements;
	}

	public List<String> getExistVariables() {
		return existVariables;
	}

	public List<String> getNotExistVariables() {
		return notExistVariables;
	}

	/**
	 * Leaves all three lists empty; load can fill them later.
	 */
	public Condition() {
		
	}
	
	public Condition(Object conditionConfigObj) {
		load(conditionConfigObj);
	}
	
	@SuppressWarnings("unchecked")
	public void load(Object conditionConfigObj) {
	
		if (conditionConfigObj == null) { // Do not set conditions
			return;
		}
		
		if (conditionConfigObj instanceof String) {
			// Set "eval" from String
			evalStatements.add((String)conditionConfigObj);
			return;
		}
		
		// Any value that is neither a string nor a map is ignored without error.
		if (! Map.class.isAssignableFrom(conditionConfigObj.getClass())) {
			return;
		}
		
		Map<String,Object> conditionConfig = (Map<String,Object>)conditionConfigObj;
		
		Object evalConfigObj = conditionConfig.get(EVAL_KEY);
		if (evalConfigObj != null) {
			if (evalConfigObj instanceof String) {
				// Set "eval" from String
				evalStatements.add((String)evalConfigObj);
			} else if (List.class.isAssignableFrom(evalConfigObj.getClass())) {
				// Set "eval" from List
				List<String> evalConfig = (List<String>)evalConfigObj;
				for(String evalStatement : evalConfig) {
					evalStatements.add(evalStatement);
				}
			}
		}
			
		Object existConfigObj = conditionConfig.get(EXISTS_KEY);
		if (existConfigObj != null) {
			if (existConfigObj instanceof String) {
				// Set "exists" from String
				addExistVariable((String)existConfigObj);
			} else if (List.class.isAssignableFrom(existConfigObj.getClass())) {
				// Set "exists" from List
				List<String> existConfig = (List<String>)existConfigObj;
				for(String existVariable : existConfig) {
					addExistVariable(existVariable);
				}
			}
		}
				
		Object notExistConfigObj = conditionConfig.get(NOT_EXISTS_KEY);
		if (notExistConfigObj != null) {
			if (notExistConfigObj instanceof String) {
				// Set "notExists" from String
				addNotExistVariable((String)notExistConfigObj);
			} else if (List.class.isAssignableFrom(notExistConfigObj.getClass())) {
				// Set "notExists" from List
				List<String> notExistConfig = (List<String>)notExistConfigObj;
				for(String notExistVariable : notExistConfig) {
					addNotExistVariable(notExistVariable);
				}
			}
		}
	}
	
	/**
	 * Strips a surrounding "${" and "}" so both forms store the bare name: "${X}" has length 4,
	 * and substring(2, 3) leaves "X"; a plain "X" is stored as is.
	 */
	private void addExistVariable(String exists) {
		if (exists.startsWith("${") && exists.endsWith("}")) {
			// Remove optional ${} variable reference notation
			exists = exists.substring(2, exists.length()-1);
		}
		existVariables.add(exists);
	}
	
	/**
	 * Same stripping as for exists, applied to the names that must be absent.
	 */
	private void addNotExistVariable(String notExists) {
		if (notExists.startsWith("${") && notExists.endsWith("}")) {
			// Remove optional ${} variable reference notation
			notExists = notExists.substring(2, notExists.length()-1);
		}
		notExistVariables.add(notExists);
	}

}
