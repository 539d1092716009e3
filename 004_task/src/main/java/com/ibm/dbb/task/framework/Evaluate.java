package com.ibm.dbb.task.framework;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.configuration.Condition;
import com.ibm.dbb.task.variables.AbstractVariables;
import com.ibm.dbb.task.variables.AbstractVariables.ReferenceReplacementMetadata.ReferenceMetadata;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates configuration conditions as restricted JEXL scripts that must produce a Boolean.
 */
public class Evaluate {

	private static Logger logger = LoggerFactory.getLogger(Evaluate.class);
	/**
	 * Built lazily on first use in scriptEval; staticReset sets it back to null so the next
	 * evaluation builds a new engine.
	 */
	private static JexlEngine jexlEngine = null;
	/**
	 * The "comparison" group holds logical and comparison operators, including the word
	 * comparators; the "math" group holds arithmetic operators.
	 */
	private static final Pattern operatorPattern = Pattern.compile("(?<comparison><|>|&|\\|\\||=|!|eq|ne|le|lt|ge|gt)|(?<math>\\+|-|%|\\*|\\/)");
	private static final String mathGroup = "math";
	private static final String comparatorGroup = "comparison";
	private static final List<String> comparatorNames = Arrays.asList("eq", "ne", "le", "lt", "ge", "gt");

	/**
	 * Every check must pass; the first failing check returns false and later eval statements are
	 * not run. Empty lists pass, so an empty condition is true.
	 */
	public static Boolean eval(AbstractVariables config, Condition condition) throws BuildException {
		for (String key : condition.getExistVariables()) {
			if (!config.contains(key)) {
				return false;
			}
		}

		for (String key : condition.getNotExistVariables()) {
			if (config.contains(key)) {
				return false;
			}
		}

		for (String eval : condition.getEvalStatements()) {
			if (!eval(config, eval)) {
				return false;
			}
		}

		return true;
	}

	public static Boolean eval(TaskVariables config, String file, Condition condition) throws BuildException {
		for (String key : condition.getExistVariables()) {
			if (!config.contains(key, file)) {
				return false;
			}
		}

		for (String key : condition.getNotExistVariables()) {
			if (config.contains(key, file)) {
				return false;
			}
		}

		for (String eval : condition.getEvalStatements()) {
			if (!eval(config, file, eval)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A Boolean is returned without reference replacement. After replacement the value must be a
	 * Boolean or a String; a String is quoted by prepareCondition, which reads the reference
	 * metadata held by config.
	 */
	public static Boolean eval(AbstractVariables config, Object condition) throws BuildException {
		if (condition instanceof Boolean) {
			return (Boolean)condition;
		}

		Object eval = config.replaceReferences(condition);
		if (eval instanceof Boolean) {
			return (Boolean)eval;
		}

		if (!(eval instanceof String)) {
			throw new BuildException(String.format("Condition input \"%s\" must be either a String or a Boolean object.", eval.toString()));
		}

		return eval(prepareCondition(config, (String)eval));
	}

	public static Boolean eval(TaskVariables config, String file, Object condition) throws BuildException {
		if (condition instanceof Boolean) {
			return (Boolean)condition;
		}

		Object eval = config.replaceReferences(condition, file);
		if (eval instanceof Boolean) {
			return (Boolean) eval;
		}

		if (!(eval instanceof String)) {
			throw new BuildException(String.format("Condition input \"%s\" must be either a String or a Boolean object.", eval.toString()));
		}

		return eval(prepareCondition(config, (String)eval));
	}

	/**
	 * JEXL errors are wrapped in BuildException; a non-Boolean result, such as 3 from "1 + 2", is
	 * also rejected.
	 */
	public static Boolean eval(String cond) throws BuildException {
		logger.debug("Evaluating configuratiion condition: {}", cond);

		Object returned;
		try {
			returned = scriptEval(cond);
		} catch(JexlException je) {
			throw new BuildException("An exception occurred and the conditional '"+cond+"' could not be evaluated.", je);
		}

		if (returned instanceof Boolean) {
			return (Boolean)returned;
		} else {
			throw new BuildException("Unexpected type returned from conditional evaluation. Expected Boolean but was "+(returned == null ? null : returned.getClass())+".");
		}
	}

	/**
	 * Prepares a condition by looking for references with consecutive levels and inserting quotes around them, which is needed for the jexl engine
	 */
	public static String prepareCondition(AbstractVariables variables, String condition) {
		int startIndex = 0;
		List<ReferenceMetadata> metadata = variables.getReferenceMetadata();

		if (logger.isTraceEnabled()) {
			logger.trace("Reference Metadata:");
			for (ReferenceMetadata referenceMetadata : metadata) {
				logger.trace("{}: startIndex={},length={},level={},isComplete={},isSingleLineReference={},class={}", referenceMetadata.getReference(), referenceMetadata.getStartIndex(), referenceMetadata.getLength(), referenceMetadata.getLevel(), referenceMetadata.isComplete(), referenceMetadata.isSingleLineReference(), referenceMetadata.getReferenceClass().getName());
			}
		}

		// Find the first reference that is not a single line reference
		for (; startIndex < metadata.size(); startIndex++) {
			ReferenceMetadata referenceMetadata = metadata.get(startIndex);
			if (!referenceMetadata.isSingleLineReference()) {
				break;
			}
		}

		// Track the inserted chars to retrieve the proper index
		StringBuilder preparedCondition = new StringBuilder(condition);
		// The matcher reads the unmodified condition, so its indexes line up with the metadata
		// start indexes.
		Matcher matcher = operatorPattern.matcher(condition);
		int charsInserted = 0;

		// Start from the index found for the i value; each pass continues after the previous range
		int rangeEnd;
		// Each pass covers references i to rangeEnd - 1, and the next pass starts at rangeEnd.
		for (int i = startIndex; i < metadata.size(); i = rangeEnd) {
			ReferenceMetadata startReferenceMetadata = metadata.get(i);

			/*
			 * Check if start reference is a string. Once a string is found all references reachable without an operator will be counted as a string so
			 * that we can verify that we do not add a string and an integer (e.g. { var: 2, var2: "test" } input var + var2 would be invalid.
			 */
			boolean anyString = String.class.equals(startReferenceMetadata.getReferenceClass());

			// find(int) resets the matcher and searches from the start of this reference.
			boolean matchFound = matcher.find(startReferenceMetadata.getStartIndex());
			boolean skipQuote = false;

			// Look from i to the end of the metadata and stop when an operator is found within a reference
			for (rangeEnd = i; rangeEnd < metadata.size(); rangeEnd++) {
				ReferenceMetadata referenceMetadata = metadata.get(rangeEnd);

				boolean tempAnyString = anyString || String.class.equals(referenceMetadata.getReferenceClass());

				// Skip comparator names that are not surrounded by spaces
				while (matchFound && matcher.group(comparatorGroup) != null && comparatorNames.contains(matcher.group(comparatorGroup)) && ((matcher.start() - 1 >= 0 && condition.charAt(matcher.start() - 1) != ' ') || (matcher.end() < condition.length() && condition.charAt(matcher.end()) != ' '))) {
					matchFound = matcher.find();
				}

				// If an operator is found before the end of the current reference, the range ends here
				if (matchFound && matcher.start() < referenceMetadata.getStartIndex() + referenceMetadata.getLength()) {
					// In a run containing a String, math operators other than "+" count as text.
					// The search moves to the next operator, and rangeEnd-- with the loop's ++
					// checks the same reference again.
					if (tempAnyString && matcher.group(mathGroup) != null && !"+".equals(matcher.group(mathGroup))) {
						matchFound = matcher.find();
						rangeEnd--;
					} else {
						/*
						 * If there is an operator directly after the current reference set skip quote to true. For example, if there are two references adjacent
						 * without an operator it will throw an error if surrounded with quotes.
						 */
						if (i == rangeEnd) {
							rangeEnd++; // set rangeEnd to the next index because we want to avoid it
							skipQuote = true;
						}
						break;
					}
				} else {
					anyString = tempAnyString;
				}
			}

			boolean isSingleReference = (rangeEnd - i) == 1;
			logger.trace("i={}, rangeEnd={}, isSingleReference={}, skipQuote={}, anyString={}", i, rangeEnd, isSingleReference, skipQuote, anyString);

			// A run is sequential only if every later level is greater than the first, e.g. levels
			// 0,1,2 but not 0,1,1.
			boolean isSequential = !isSingleReference;
			Integer firstLevel = null;

			for (int y = i; y < rangeEnd; y++) {
				ReferenceMetadata referenceMetadata = metadata.get(y);

				if (firstLevel == null) {
					firstLevel = referenceMetadata.getLevel();
				} else if (isSequential && (firstLevel >= referenceMetadata.getLevel())) {
					isSequential = false;
				}

				// Quotes are added only when a String reference occurs in the run.
				if (!skipQuote && y == i && anyString) {
					preparedCondition.insert(referenceMetadata.getStartIndex() + charsInserted, "\"");
					charsInserted++;
				}

				if (!skipQuote && y == (rangeEnd - 1) && anyString) {
					// For a sequential run the closing quote goes at the end of the first
					// reference's span instead of the last one's.
					if (isSequential) {
						referenceMetadata = metadata.get(i);
					}
					preparedCondition.insert(referenceMetadata.getStartIndex() + referenceMetadata.getLength() + charsInserted, "\"");
					charsInserted++;
				}
			}
		}

		return preparedCondition.toString();
	}

	/*
	 * Any engine-specific features should be configured here.
	 */
	private static Object scriptEval(String cond) throws JexlException {
		if (jexlEngine == null) {
			JexlFeatures features = new JexlFeatures()
				.annotation(false)
				.arrayReferenceExpr(false)
				.comparatorNames(true)
				.fatArrow(false)
				.importPragma(false)
				.lambda(false)
				.lexical(false)
				.lexicalShade(false)
				.localVar(false)
				.loops(false)
				.methodCall(false)
				.namespacePragma(false)
				.newInstance(false)
				.pragma(false)
				.pragmaAnywhere(false)
				.register(false);
			JexlPermissions permissions = JexlPermissions.RESTRICTED;

			jexlEngine = new JexlBuilder()
				.features(features)
				.permissions(permissions)
				.create();
		}
		// Each call gets a new empty context, so references must already be replaced inside the
		// condition text.
		JexlContext context = new MapContext();
		JexlScript script = jexlEngine.createScript(cond);
		return script.execute(context);
	}

	public static void staticReset() {
		jexlEngine = null;
	}
}
