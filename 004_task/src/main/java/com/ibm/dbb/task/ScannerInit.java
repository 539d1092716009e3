package com.ibm.dbb.task;

import com.ibm.dbb.EnvVars;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.dependency.DependencyScanner;
import com.ibm.dbb.dependency.DependencyScannerRegistry;
import com.ibm.dbb.dependency.DummyScanner;
import com.ibm.dbb.dependency.IDependencyScanner;
import com.ibm.dbb.dependency.ZUnitConfigScanner;
import com.ibm.dbb.groovy.ScriptLoader;
import com.ibm.dbb.task.configuration.BuildContext;
import com.ibm.dbb.task.configuration.TaskVariables;

import groovy.lang.GroovyObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configures the dependency scanners for source and load modules.
 * 
 * configuration
 * <ul>
 * <li><b>sourceDefaultScanner</b> - (Optional) The default DependencyScanner.
 * Use when no scanner is provided. Defaults to using the
 * {@code DummyScanner}</li>
 * <li><b>scanners</b> - (Optional) The list of scanners to run.</li>
 * <li><br/>
 * Scanner Options:</li>
 * <li><b>extensions</b> - The list of file extensions applicable for scanner</li>
 * <li><b>source</b> - (Optional) The IDependencyScanner implementation to use.
 * Can be a fully qualified java class name or file location of a groovy script.</li>
 * <li><b>scanner</b> - (Optional) The scanner to use. One of
 * <ul>
 * <li><b>Cobol</b></li>
 * <li>Assembler</li>
 * <li>C++</li>
 * <li>PL/I</li>
 * <li>EasyTrieve</li>
 * <li>zUnit</li>
 * <li>Dependency</li>
 * </ul>
 * </li>
 * <li><b>sourceExcludeList</b> - (Optional) List of patterns to exclude during
 * scanning</li>
 * <li><b>loadModuleExcludeList</b> - (Optional) List of load modules to exclude
 * during link edit dependency resolution</li>
 * </ul>
 * 
 */
public class ScannerInit extends AbstractTask {

    // Context variable

    private static final String LINK_EDIT_EXCLUDE_FILTER = "LINK_EDIT_EXCLUDE_FILTER";

    // Groovy configuration

    private static final String SCANNERS = "scanners";

    private static final String SOURCE_DEFAULT_SCANNER = "sourceDefaultScanner";

    private static final String SOURCE_EXCLUDE_LIST = "sourceExcludeList";

    private static final String LOAD_MODULE_EXCLUDE_LIST = "loadModuleExcludeList";

    private static final String SCANNER = "scanner";

    private static final String SOURCE = "source";

    private static final String EXTENSIONS = "extensions";

    // Scanner options

    private static final String COBOL = "COBOL";

    private static final String ASSEMBLER = "ASSEMBLER";

    private static final String C_PLUS_PLUS = "C++";

    private static final String PL_I = "PL/I";

    private static final String EASYTRIEV = "EASYTRIEV";

    private static final String ZUNIT = "ZUNIT";

    // Shorthand scanner options

    private static final String COB = "COB";

    private static final String ASM = "ASM";

    private static final String C = "C";

    private static final String CPP = "CPP";

    private static final String PLI = "PLI";

    private static final String REXX = "REXX";

    private static final String EASY = "EASY";

    // General scanner options

    private static final String DEPENDENCY = "DEPENDENCY";

    private static final String DUMMY = "DUMMY";

    /**
     * Map of each recognized old scanner type to its corresponding language hint tag
     * (if it exists).
     */
    private static Map<String, String> langaugeMap;

    static {
        // Keys are upper case because lookups upper-case and trim the configured name first, e.g.
        // ' Cobol ' becomes 'COBOL' and maps to the hint 'COB'. Full and short names map to the
        // same hint. A name with no key yields null, which gives a DummyScanner.
        langaugeMap = new HashMap<String, String>() {
            {
                put(COBOL, COB);
                put(COB, COB);
                put(ASSEMBLER, ASM);
                put(ASM, ASM);
                put(C, C);
                put(C_PLUS_PLUS, CPP);
                put(CPP, CPP);
                put(PL_I, PLI);
                put(PLI, PLI);
                put(REXX, REXX);
                put(EASYTRIEV, EASY);
                put(EASY, EASY);
                put(ZUNIT, ZUNIT);
                put(DEPENDENCY, DEPENDENCY);
                put(DUMMY, DUMMY);
            };
        };
    }

    public ScannerInit(BuildContext context, TaskVariables config) {
        super(context, config);
    }

    @Override
    public Integer execute() throws BuildException {

        // Get the default dependency scanner
        String defaultScannerName = config.getStringVariable(ScannerInit.SOURCE_DEFAULT_SCANNER);
        logger.debug("defaultScannerName: {}", defaultScannerName);
        setDefaultScanner(defaultScannerName);

        // Get the list of source patterns to exclude during dpendency scanning
        String sourceExcludeListString = config.getStringVariable(ScannerInit.SOURCE_EXCLUDE_LIST);
        if (sourceExcludeListString != null && !sourceExcludeListString.isEmpty()) {
            String[] sourceExcludeList = sourceExcludeListString.split(",");
            for (String pattern : sourceExcludeList) {
                DependencyScannerRegistry.addExcludeListPattern(pattern.trim());
            }
        }
        
        // Get any load modules that should be excluded from dependency resolution

        String loadModuleExcludeList = config.getStringVariable(LOAD_MODULE_EXCLUDE_LIST);
        // Stored as the raw comma-separated string, or null when not configured. It is not split
        // here.
        context.setVariable(LINK_EDIT_EXCLUDE_FILTER, loadModuleExcludeList);

        // Get the corresponding scanners per file extensions listed in the configuration
        List<Map<String, Object>> scanners = (List<Map<String, Object>>) config.getVariable(SCANNERS);
        // An absent list registers no per-extension scanner; only the default set above is
        // registered.
        if (scanners == null) {
            scanners = new ArrayList<Map<String, Object>>();
        }
        
        // Set up the applicable scanners
        for (Map<String, Object> scannerMap : scanners) {

            logger.debug("Processing scannerMap: {}", scannerMap);

            String source = (String) scannerMap.get(SOURCE);
            IDependencyScanner scanner;
            // source takes precedence over scanner when an entry has both. An entry with neither
            // gets a DummyScanner.
            if (source != null) {    
                scanner = loadCustomScanner(source);
            } else {
                scanner = generateDependencyScanner((String) scannerMap.get(SCANNER));
            }

            List<String> extensions = getExtensions((String) scannerMap.get(EXTENSIONS));
            // One scanner instance is shared by every extension listed in the entry.
            addScanner(extensions, scanner);
        } 

        return 0;
    }

    /**
     * Find and load a custom scanner given either the Java class name of the given
     * script location.
     * 
     * @param source Java class name or Groovy script location
     * @return IDependencyScanner instance
     * @throws ClassSourceException
     */
    private IDependencyScanner loadCustomScanner(String source) throws ClassSourceException {
        // The '.groovy' suffix test is case sensitive. Any other value is treated as a Java class
        // name.
        IDependencyScanner customScanner = null;

        // Scanner source script is a groovy script
        if (source.endsWith(".groovy")) {
            customScanner = loadScript(source);
        }
        // Try to load class
        else {
            customScanner = loadClass(source);
        }

        return customScanner;
    }

    /**
     * Attempt to load a Java class that implements the IDependencyScanner interface.
     * 
     * @param cls
     * @return IDependencyScanner instance of the given class
     * @throws ClassSourceException
     */
    private IDependencyScanner loadClass(String cls) throws ClassSourceException {
        IDependencyScanner customScanner = null;

        // The class is loaded and initialized through this task's class loader, so it must be
        // visible there. It needs a no-argument constructor that can be invoked.
        try {
            // Attempt to load the class
            Class<?> clz = Class.forName(cls, true, this.getClass().getClassLoader()); //$NON-NLS-1$
            // Check if the class implements the IDependencyScanner interface
            if (!IDependencyScanner.class.isAssignableFrom(clz)) {
                // This exception is caught by the handler below and rewrapped, so the reported
                // message carries the 'failed to load custom scanner' prefix.
                throw new ClassSourceException(
                        "Class '" + cls + "' must implement IDependencyScanner.");
            }
            // Create the IDependencyScanner
            customScanner = (IDependencyScanner) clz.getDeclaredConstructor().newInstance();
            return customScanner;
        } catch(Exception e) {
            // Any failure becomes a ClassSourceException, whether from a missing class, a
            // constructor error or a wrong type. Only the cause's message is kept.
            throw new ClassSourceException(
                    "Error: failed to load custom scanner: " + e.getMessage());
        }
    }

    /**
     * Attempt to load a Groovy script that extends the IDependencyScanner
     * interface.
     * 
     * @param script
     * @return IDependencyScanner instance of the given script
     * @throws ClassSourceException
     */
    private IDependencyScanner loadScript(String script) throws ClassSourceException {

        try {
            // Attempt to load the script
            File file;
            // A path starting with '/' is used as is. Anything else is resolved against
            // EnvVars.getDBBBuild(), e.g. 'scanners/My.groovy' becomes that directory plus
            // 'scanners/My.groovy'.
            if (script.startsWith("/")) { //$NON-NLS-1$
                file = new File(script);
            } else {
                file = new File(EnvVars.getDBBBuild(), script);
            }
            ScriptLoader scriptLoader = new ScriptLoader();
            GroovyObject scanner = scriptLoader.loadScript(file);
            // Make sure the given script implements the IDependencyScanner interface
            if (!IDependencyScanner.class.isAssignableFrom(scanner.getClass())) {
                // Rewrapped by the handler below, the same as in loadClass.
                throw new ClassSourceException(
                        "Script '" + script + "' must implement IDependencyScanner.");
            }
            return (IDependencyScanner) scanner;
        } catch (Exception e) {
            throw new ClassSourceException(
                    "Error: failed to load custom scanner: " + e.getMessage());
        }

    }

    /**
     * Generate a dependency scanner given the type of scanner.
     *
     * @param scannerName
     * @return IDependencyScanner
     */
    private IDependencyScanner generateDependencyScanner(String scannerName) {

        // Check if the user did not supply a scanner name and use the dummy scanner
        if (scannerName == null) {
            scannerName = ScannerInit.DUMMY;
        }

        // The identity comparisons below hold because every non-null hint is one of the constants
        // stored in langaugeMap. A hint string built any other way would not match them.
        String languageHint = langaugeMap.get(scannerName.toUpperCase().trim());

        if (languageHint == null || languageHint == ScannerInit.DUMMY) {
            return new DummyScanner();
        } else if (languageHint == ScannerInit.ZUNIT) {
            return new ZUnitConfigScanner();
        } else {
            DependencyScanner scanner = new DependencyScanner();
            // A DEPENDENCY entry gets a DependencyScanner with no language hint.
            if(languageHint != ScannerInit.DEPENDENCY) {
                scanner.setLanguageHint(languageHint);
            }
            return scanner;
        }
    }

    /**
     * Convenience method to get separate file extensions from given
     * Groovy configuration.
     * 
     * @param rawExtensions Raw list of comma separated values
     * @return List<String> List of trimmed extensions
     */
    private List<String> getExtensions(String rawExtensions) {
        List<String> extensions = new ArrayList<>();
        // Expects a comma-separated string, e.g. 'cbl, cpy' gives [cbl, cpy].
        String[] extensionList = rawExtensions.split(",");
        for (String extension : extensionList) {
            extensions.add(extension.trim());
        }
        return extensions;
    }

    /**
     * Convenience method to set the given scanner to the DependencyScannerRegistry
     * for the given list of file extensions.
     * 
     * @param extensions List of file extensions
     * @param scanner    IDependencyScanner instance
     */
    private void addScanner(List<String> extensions, IDependencyScanner scanner) {
        
        logger.debug("extensions: {}", extensions);

        for (String extension: extensions){
            DependencyScannerRegistry.addScanner(extension, scanner);
        }

    }

    private void setDefaultScanner(String defaultScannerName) {

        // Check if the user did not supply a scanner name
        if (defaultScannerName == null) {
            defaultScannerName = ScannerInit.DUMMY;
        }

        // Only DEPENDENCY (any case, trimmed) selects a DependencyScanner. Every other value,
        // unknown names included, falls through to a DummyScanner.
        switch (defaultScannerName.toUpperCase().trim()) {
            case ScannerInit.DEPENDENCY:
                DependencyScannerRegistry.setDefaultScanner(new DependencyScanner());
                break;
            case ScannerInit.DUMMY:
            default:
                DependencyScannerRegistry.setDefaultScanner(new DummyScanner());
                break;
        }
    }
}
