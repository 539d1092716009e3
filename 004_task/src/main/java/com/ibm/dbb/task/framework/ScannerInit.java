package com.ibm.dbb.task.framework;

import com.ibm.dbb.EnvVars;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.DependencyScanner;
import com.ibm.dbb.dependency.DependencyScannerRegistry;
import com.ibm.dbb.dependency.DummyScanner;
import com.ibm.dbb.dependency.IDependencyScanner;
import com.ibm.dbb.dependency.ZUnitConfigScanner;
import com.ibm.dbb.groovy.ScriptLoader;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.internal.TaskUtilities;

import groovy.lang.GroovyObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task that initializes the dependency scanners.
 * 
 * 
 * Input Arguments
 *  - Configuration variables
 * 
 * Output Arguments
 *  - Updated DependencyScannerRegistry
 *  - Updated CONTEXT variables
 * 
 */
public class ScannerInit extends AbstractTask {
	
	// In memory scanner variables
	private static final String LINK_EDIT_EXCLUDE_FILTER = "LINK_EDIT_EXCLUDE_FILTER";
		
	// In memory config variables
	private static final String SCANNERS = "scanners";
	private static final String SOURCE_DEFAULT_SCANNER = "sourceDefaultScanner";
	private static final String EXCLUDE_FILE_LIST = "excludeFileList";
	private static final String LOAD_MODULE_EXCLUDE_LIST = "loadModuleExcludeList";

	private static final String SCANNER = "scanner";
	private static final String SOURCE = "source";
	private static final String EXTENSIONS = "extensions";

	// Scanner names
	private static final String COBOL = "COBOL";     
	private static final String ASSEMBLER = "ASSEMBLER"; 
	private static final String C_PLUS_PLUS = "C++";   
	private static final String PL_I = "PL/I";       
	private static final String EASYTRIEV = "EASYTRIEV"; 
	private static final String UNITTEST = "UNITTEST"; 
	private static final String COB = "COB";       
	private static final String ASM = "ASM";       
	private static final String C = "C";         
	private static final String CPP = "CPP";       
	private static final String PLI = "PLI";       
	private static final String REXX = "REXX";      
	private static final String EASY = "EASY";      
	private static final String DEPENDENCY = "DEPENDENCY";  
	private static final String DUMMY = "DUMMY";     // NO OP (default)

	// Map used to track the specified scanner names to actual scanners 
	private static Map<String, String> langaugeMap = new HashMap<String, String>() {{
		// Long and short spellings map to the same hint. Keys must be upper case because lookups
		// upper-case the configured name first. The values are these constant instances
		// themselves, which is what lets generateDependencyScanner compare them with ==.
		put(COBOL,      COB);
		put(COB,        COB);
		put(ASSEMBLER,  ASM);       
		put(ASM,        ASM);       
		put(C,     		C);    
		put(C_PLUS_PLUS,CPP);   
		put(CPP,        CPP);    
		put(PL_I,       PLI);
		put(PLI,        PLI);    
		put(REXX,       REXX);    
		put(EASYTRIEV,  EASY);
		put(EASY,       EASY);
		put(UNITTEST,	UNITTEST);
		put(DEPENDENCY, DEPENDENCY);
		put(DUMMY,      DUMMY);
	}};

	/**
	 * Task constructor.
	 *
	 * @param context An Build Context object
	 * @param config A Configuration object
	 */
	public ScannerInit(BuildContext context, TaskVariables config) {
		super(context, config);
	}
	
	@Override
	public Integer execute() throws BuildException {

		// Set the default scanner
		String 	defaultScannerName = config.getStringVariable(SOURCE_DEFAULT_SCANNER);
		logger.debug("defaultScannerName: {}", defaultScannerName);

		setDefaultScanner(defaultScannerName);

		// Load the default exclude file list
		List<String> excludeFileList = config.getListStringVariable(EXCLUDE_FILE_LIST);
		// Only an absent setting falls back to the built-in list. An explicitly empty list
		// registers no exclude patterns.
		if (excludeFileList==null) {
			excludeFileList = TaskUtilities.defaultExcludeList;
		}
		for (String pattern:excludeFileList) {
			DependencyScannerRegistry.addExcludeListPattern(pattern.trim());
		}
		logger.debug("excludeFileList: {}", excludeFileList);

		// Load the link edit exclude filter
		String 	loadModuleExcludeList = config.getStringVariable(LOAD_MODULE_EXCLUDE_LIST);
		context.setVariable(LINK_EDIT_EXCLUDE_FILTER, loadModuleExcludeList);
		logger.debug("loadModuleExcludeList: {}", loadModuleExcludeList);

		// Load and initialize all specified scanners
		List<Map<String, Object>> 	scanners = (List<Map<String, Object>>) config.getVariable(SCANNERS);

		// If no scanner sections in the config, there is nothing to register
		if (scanners==null) scanners = new ArrayList<Map<String, Object>>();

		for (Map<String, Object> scannerMap: scanners) {
			logger.debug("Processing scannerMap: {}", scannerMap);
			IDependencyScanner 	scanner;

			String 		source = (String) scannerMap.get(SOURCE);
			// When an entry has both 'source' and 'scanner', 'source' wins.
			if (source!=null) {
				scanner = loadCustomScanner(source);
			} else {
				scanner = generateDependencyScanner((String) scannerMap.get(SCANNER));
			}

			// Register this scanner to handle all specified extensions 
			List<String>	extensions = getExtensions((String) scannerMap.get(EXTENSIONS));
			// Every extension in the entry is registered with this same scanner instance.
			addScanner(extensions, scanner);
		}
		return 0;
	}

	/*
	 * Executes if the 'source' attribute is specified.  That means a Custom DependencyScanner
	 * or Dependency Scanner script needs to be loaded and returned.
	 */
	private IDependencyScanner loadCustomScanner(String source) throws ClassSourceException {
		IDependencyScanner		customScanner = null;
		// The suffix match is case-sensitive. Only a lower-case '.groovy' path is loaded as a
		// script; anything else is taken as a class name.
		if (source.endsWith(".groovy")) {
			customScanner = loadScript(source);
		} else {
			customScanner = loadClass(source);
		}
		return customScanner;
	}

	/*
	 * Attempts to load the specified class source and returned as an instance of IDependencyScanner 
	 */
	private IDependencyScanner loadClass(String cls) throws ClassSourceException {
		IDependencyScanner		customScanner = null;
		try {
			// Initializing the class here runs its static initializers. The class needs an
			// accessible no-argument constructor.
			Class<?>	clz  = Class.forName(cls, true, getClass().getClassLoader());

			if (!IDependencyScanner.class.isAssignableFrom(clz)) {
				throw new ClassSourceException("Class '" + cls + "' must implement IDependencyScanner.");
			}

			customScanner = (IDependencyScanner) clz.getDeclaredConstructor().newInstance();
		}
		catch (Exception e) {
			// This also catches the ClassSourceException thrown above. Every failure therefore
			// arrives re-wrapped with this prefix and only the original message.
			throw new ClassSourceException("Error: failed to load custom scanner: "+e.getMessage());
		}
		return customScanner;
	}

	/*
	 * Attempts to load the specified script source and returned as an instance of IDependencyScanner
	 */
	private IDependencyScanner loadScript(String script) throws ClassSourceException {
		try {
			File                file;
			// A leading '/' marks an absolute path. Any other path is resolved under the DBB build
			// directory.
			if (script.startsWith("/")) {
				file = new File(script);
			} else {
				file = new File(EnvVars.getDBBBuild(), script);
			}

			ScriptLoader        scriptLoader    = new ScriptLoader();
			GroovyObject        scanner             = scriptLoader.loadScript(file);

			if (!IDependencyScanner.class.isAssignableFrom(scanner.getClass())) {
				throw new ClassSourceException("Script '" + script + "' must implement IDependencyScanner.");
			}
			return (IDependencyScanner) scanner;
		}
		catch (Exception e) {
			throw new ClassSourceException("Error: failed to load custom scanner: "+e.getMessage());
		}
	}

	/*
	 * Try to find a built in scanner in the 'langaugeMap' map matching the provided 'scannerName'
	 */ 
	private IDependencyScanner generateDependencyScanner(String scannerName) {

		// A missing name is treated like DUMMY and gives a no-op scanner.
		if (scannerName==null) scannerName = DUMMY;

		// The lookup ignores case and surrounding blanks, so ' cobol ' finds COB. Unknown names
		// give a DummyScanner instead of failing.
		String languageHint = langaugeMap.get(scannerName.toUpperCase().trim());
		if (languageHint == null || languageHint == DUMMY) {
			// Since there was no 'scanner' or 'source' attribute specified 
			// OR the specified 'scanner' was not found in the 'langaugeMap'
			return new DummyScanner();
		}

		if (languageHint == UNITTEST) {
			return new ZUnitConfigScanner();
		}

		DependencyScanner	scanner = new DependencyScanner();
		// DEPENDENCY yields a scanner with no language hint. Every other hint is passed on as is.
		if (languageHint!=DEPENDENCY) scanner.setLanguageHint(languageHint);
		return scanner;
	}

	/*
	 * Parse the 'rawExtensions' string, which contains one or more file type extensions.
	 * 
	 * Example:
	 * - .LE, .LINK, .LS
	 * 
	 * Will return
	 * - .LE
	 * - .LINK
	 * - .LS
	 */
	private List<String> getExtensions(String rawExtensions) {
		List<String>	extensions = new ArrayList<String>();
		// An entry without extensions registers its scanner for none.
		if (rawExtensions == null) {
			return extensions;
		}

		// Each comma-separated entry is trimmed, so ' .LE , .LS' gives '.LE' and '.LS'. split
		// drops trailing empty entries, but an empty middle entry, as in '.LE,,.LS', stays as an
		// empty string.
		for (String extension:rawExtensions.split(",")) {
			extensions.add(extension.trim());
		}
		return extensions;
	}

	/*
	 * Add a dependency scanner to the Dependency Scanner Registry
	 */
	private void addScanner(List<String> extensions, IDependencyScanner scanner) {
		logger.trace("extensions: {}", extensions);

		for (String extension:extensions) {
			DependencyScannerRegistry.addScanner(extension, scanner);
		}
	}

	/*
	 * Set the DependencyScannerRegistry's default scanner to the 
	 * scanner specified by the provided 'defaultScannerName' string.
	 */
	private void setDefaultScanner(String defaultScannerName) {

		if (defaultScannerName==null) {
			defaultScannerName = DUMMY;
		}

		// Only DEPENDENCY selects a real scanner here, and it has no language hint. Null, DUMMY
		// and any other name, including language names such as COBOL, all become a DummyScanner.
		switch(defaultScannerName.toUpperCase().trim()) {
		case DEPENDENCY:
			DependencyScannerRegistry.setDefaultScanner(new DependencyScanner());
			break;
		case DUMMY:
		default:
			DependencyScannerRegistry.setDefaultScanner(new DummyScanner());
		}

	}
}
