/*
 * Builds a standalone HTML build report by filling three placeholders in an HTML template with a
 * stylesheet, the build report's JSON and a rendering script, then writes the result to the output
 * file. The JSON comes from the given report file or, when none is given, from the in-memory build
 * report. A template, stylesheet or script whose stream reads as null falls back to the bundled
 * default resource. Any failure is rethrown as a TransformerException.
 */
package com.ibm.dbb.build.html;

import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.build.report.BuildReport;
import com.ibm.dbb.build.report.BuildReportFactory;
import com.ibm.dbb.build.report.NoopBuildReport;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

public class HtmlTransformer {

	/**
	 * Platform line separator placed before and after each inserted block.
	 */
	private String nl = System.getProperty("line.separator");

	public static final String DEFAULT_BUILD_REPORT = "/com/ibm/dbb/build/html/templates/BuildReport.html";
	public static final String DEFAULT_RENDER = "/com/ibm/dbb/build/html/templates/BuildSummaryRender.js";
	public static final String DEFAULT_THEME = "/com/ibm/dbb/build/html/templates/DefaultTheme.css";

	/**
	 * Each marker must sit inside a comment in the template; the whole enclosing comment is
	 * replaced, not just the marker.
	 */
	private static final String CSS_SEARCHING_STRING = "%CSS_STYLES_GO_HERE%";
	private static final String RENDER_SEARCHING_STRING = "%RENDER_SCRIPT_GO_HERE%";
	private static final String BR_JSON_SEARCHING_STRING = "%BR_JSON_DATA_GO_HERE%";

	private static HtmlTransformer _instance;

	private HtmlTransformer() {
	}

	public static HtmlTransformer getInstance() {
		// Created lazily on the first call; later calls return the same instance.
		if (_instance == null) {
			_instance = new HtmlTransformer();
		}
		return _instance;
	}

	public void transform(File buildReportFile, InputStream htmlTemplateContents, InputStream cssContents,
			InputStream renderScriptContents, File htmlOutputFile, String encoding) throws TransformerException {

		try {

			String jsonString;

			// A null report file selects the in-memory report, which must be a real report rather
			// than the no-op one.
			if (buildReportFile == null) {
				BuildReport buildReport = BuildReportFactory.getBuildReport();
				// Prevent transform if there's no information to load.
				if (buildReport instanceof NoopBuildReport) {
					// Thrown inside the try, so the catch below wraps it in a second
					// TransformerException.
					throw new TransformerException("No Build Report in memory to load.");
				}
				jsonString = buildReport.toString();
			} else {
				// Load build report from file
				try (FileInputStream buildReportFis = new FileInputStream(buildReportFile)) {
					// Parsing and re-serializing means the file must hold valid JSON.
					JSONObject reportJSON = JSONObject.parse(buildReportFis);
					jsonString = reportJSON.toString();
				}
			}

			String htmlTemplate = Utils.readFromStream(htmlTemplateContents, encoding);
			if (htmlTemplate == null) {
				htmlTemplate = Utils.readFromPlugin(DEFAULT_BUILD_REPORT, encoding);
			}

			// Load css styles
			String css = Utils.readFromStream(cssContents, encoding);
			if (css == null) {
				css = Utils.readFromPlugin(DEFAULT_THEME, encoding);
			}

			// add css styles
			htmlTemplate = replaceStringEnclosedInComment(htmlTemplate, CSS_SEARCHING_STRING, css, "<!--", "-->");

			// replace br json data
			htmlTemplate = replaceStringEnclosedInComment(htmlTemplate, BR_JSON_SEARCHING_STRING, jsonString, "<!--", "-->");

			// Load the rendering script
			String renderScript = Utils.readFromStream(renderScriptContents, encoding);
			if (renderScript == null) {
				renderScript = Utils.readFromPlugin(DEFAULT_RENDER, encoding);
			}

			// add the rendering script
			htmlTemplate = replaceStringEnclosedInComment(htmlTemplate, RENDER_SEARCHING_STRING, renderScript, "/*",
					"*/");

			// create the html build report
			Utils.createFile(htmlOutputFile, htmlTemplate, encoding);

		} catch (Exception e) {
			throw new TransformerException(e);
		}
	}

	/**
	 * Replaces the comment around the first occurrence of searchingString, found by searching
	 * backward for startComment and forward for endComment. For example, "a<!--
	 * %CSS_STYLES_GO_HERE% -->b" with "x" becomes "a", nl, "x", nl, "b". If the marker or either
	 * delimiter is missing, the input is returned unchanged.
	 */
	private String replaceStringEnclosedInComment(String htmlContents, String searchingString, String replacingString,
			String startComment, String endComment) {

		int searchingStringIndex = htmlContents.indexOf(searchingString);
		if (searchingStringIndex > -1) {

			// search for the comment enclosing the place holder
			int startCommentIndex = htmlContents.lastIndexOf(startComment, searchingStringIndex);
			if (startCommentIndex > -1) {
				int endCommentIndex = htmlContents.indexOf(endComment, searchingStringIndex);
				if (endCommentIndex > -1) {

					StringBuilder result = new StringBuilder();
					result.append(htmlContents.substring(0, startCommentIndex)); // add html content up to the comment enclosing the place holder
					result.append(nl);
					result.append(replacingString);
					result.append(nl);
					// Skips the closing delimiter's full length, so no part of the comment
					// remains.
					result.append(htmlContents.substring(endCommentIndex + endComment.length())); // add html content after the comment enclosing the place holder

					return result.toString();
				}
			}
		}
		return htmlContents;
	}

	@SuppressWarnings("unused")
	private String replaceJavascriptVarValue(String htmlContents, String varName, String newValue) {

		String regEx = "var( )+" + varName + "( )+=( )+\"\";";
		Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(htmlContents);
		return m.replaceFirst("var " + varName + " = \"" + newValue + "\"");
	}

}
