/*
 * Turns a source file's text into a LogicalFile of dependencies and flags. scan reads the file
 * with readText, takes the language from the hint or the extension map, and hands the text to one
 * scanner per language. Each scanner first drops that language's comments, then calls setExecFlags
 * and mostly addSqlIncludes, then runs its own patterns. All found names pass through addCall,
 * which turns DL/I and MQ interface names into flags, and addDependency, which adds to the file's
 * dependency list unless an equal entry is already there. A language with no scanner only gets the
 * EXEC flags.
 */
package com.ibm.dbb.dependency;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ibm.dbb.build.internal.Utils;

/**
 * Scans the text of COBOL, PL/I, assembler, C/C++, REXX and Easytrieve source. Copy and include statements become
 * logical dependencies (library SYSLIB unless the statement names one, category COPY, INCLUDE, SQL INCLUDE or
 * MACRO), static calls become dependencies of category CALL, and EXEC CICS, EXEC SQL, DL/I and MQ calls set the
 * logical file's flags. The language comes from the hint (COB, ASM, C, CPP, PLI, REXX, EASY) or, without one, from
 * the file's extension.
 */
public class DependencyScanner implements IDependencyScanner {

    private static final Logger logger = LoggerFactory.getLogger(DependencyScanner.class);

    private static final String SYSLIB = "SYSLIB";
    /**
     * CASE_INSENSITIVE lets "copy" match COPY; MULTILINE makes ^ and $ work per line, which
     * C_INCLUDE, REXX_LABEL and EASY_SQL rely on.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE;

    /**
     * Keys are upper-case because extension() upper-cases, so "src/cobol/epsmort.cbl" gives "CBL"
     * and then "COB"; an extension not listed gives null and only the EXEC flags are set.
     */
    private static final Map<String, String> extensionLanguages = new HashMap<>();
    static {
        for (String ext : Arrays.asList("CBL", "COB", "CPY", "COPY")) extensionLanguages.put(ext, "COB");
        for (String ext : Arrays.asList("ASM", "MAC", "ASMMAC")) extensionLanguages.put(ext, "ASM");
        for (String ext : Arrays.asList("C", "H")) extensionLanguages.put(ext, "C");
        for (String ext : Arrays.asList("CPP", "CXX", "CC", "HPP", "HXX")) extensionLanguages.put(ext, "CPP");
        for (String ext : Arrays.asList("PLI", "PL1", "INC")) extensionLanguages.put(ext, "PLI");
        for (String ext : Arrays.asList("REXX", "REX", "EXEC")) extensionLanguages.put(ext, "REXX");
        for (String ext : Arrays.asList("EZT", "EASY")) extensionLanguages.put(ext, "EASY");
    }

    // Interface modules of IMS DL/I and the MQ API: calls to them set a flag instead of adding a dependency
    private static final Set<String> dliInterfaces = new HashSet<>(
            Arrays.asList("CBLTDLI", "PLITDLI", "ASMTDLI", "AIBTDLI", "CEETDLI", "CTDLI", "AERTDLI"));
    /**
     * Used with matches() on a whole upper-cased name, so MQPUT and MQPUT1 hit, while a longer
     * name such as MQPUTX does not.
     */
    private static final Pattern MQ_API = Pattern.compile(
            "MQ(CONNX?|DISC|OPEN|CLOSE|PUT1?|GET|INQ|SET|BEGIN|CMIT|BACK|SUB|SUBRQ|CB|CTL|STAT)", FLAGS);
    // Built-in REXX functions and TSO/E external functions that a CALL may name
    private static final Set<String> rexxBuiltIns = new HashSet<>(Arrays.asList(("ABBREV ABS ADDRESS ARG B2X BITAND "
            + "BITOR BITXOR C2D C2X CENTER CENTRE COMPARE CONDITION COPIES D2C D2X DATATYPE DATE DELSTR DELWORD "
            + "DIGITS ERRORTEXT EXTERNALS FIND FORM FORMAT FUZZ GETMSG INDEX INSERT JUSTIFY LASTPOS LEFT LENGTH "
            + "LINESIZE LISTDSI MAX MIN MSG MVSVAR OUTTRAP OVERLAY POS PROMPT QUEUED RANDOM REVERSE RIGHT SETLANG "
            + "SIGN SOURCELINE SPACE STORAGE STRIP SUBSTR SUBWORD SYMBOL SYSCPUS SYSDSN SYSVAR TIME TRACE TRANSLATE "
            + "TRUNC USERID VALUE VERIFY WORD WORDINDEX WORDLENGTH WORDPOS WORDS X2B X2C X2D ON OFF").split(" ")));

    /**
     * Each use adds one capture group, which is why the patterns below read groups by number.
     */
    private static final String NAME = "([A-Z0-9#@$_][\\w#@$-]*)";
    private static final Pattern EXEC_CICS = Pattern.compile("\\bEXEC\\s+CICS\\b", FLAGS);
    private static final Pattern EXEC_SQL = Pattern.compile("\\bEXEC\\s+SQL\\b", FLAGS);
    private static final Pattern EXEC_DLI = Pattern.compile("\\bEXEC\\s+DLI\\b", FLAGS);
    private static final Pattern SQL_INCLUDE = Pattern.compile("\\bEXEC\\s+SQL\\s+INCLUDE\\s+" + NAME, FLAGS);
    /**
     * Groups: 1 double-quoted name, 2 single-quoted name, 3 bare name, 4 library; "COPY EPSMTCOM
     * OF MYLIB" gives group 3 EPSMTCOM and group 4 MYLIB. The lookbehind stops a match inside
     * names such as WS-COPY.
     */
    private static final Pattern COBOL_COPY = Pattern.compile("(?<![\\w-])COPY\\s+(?:\"([^\"]+)\"|'([^']+)'|" + NAME
            + ")(?:\\s+(?:OF|IN)\\s+" + NAME + ")?", FLAGS);
    /**
     * Only literal program names match, so CALL of a data item is not recorded.
     */
    private static final Pattern COBOL_CALL = Pattern.compile("(?<![\\w-])CALL\\s+(?:'([^']+)'|\"([^\"]+)\")", FLAGS);
    /**
     * Group 1 is everything up to the semicolon; X? also accepts %XINCLUDE.
     */
    private static final Pattern PLI_INCLUDE = Pattern.compile("%\\s*X?INCLUDE\\s+([^;]+);", FLAGS);
    /**
     * Groups: 1 library and 2 member of LIB(MEMBER), 3 single-quoted, 4 double-quoted, 5 bare
     * name.
     */
    private static final Pattern PLI_INCLUDE_ITEM = Pattern.compile(
            "\\s*(?:" + NAME + "\\s*\\(\\s*" + NAME + "\\s*\\)|'([^']+)'|\"([^\"]+)\"|" + NAME + ")\\s*", FLAGS);
    private static final Pattern PLI_ENTRY = Pattern.compile(
            "\\b(?:DCL|DECLARE)\\s+" + NAME + "\\s+(?:EXTERNAL\\s+|EXT\\s+)?ENTRY\\b", FLAGS);
    private static final Pattern WORD_CALL = Pattern.compile("\\bCALL\\s+" + NAME, FLAGS);
    /**
     * Group 1 is the path in either <> or "" form; "sys/stat.h" later becomes logical name STAT.
     */
    private static final Pattern C_INCLUDE = Pattern.compile("^\\s*#\\s*include\\s*[<\"]([^>\"]+)[>\"]", FLAGS);
    /**
     * OS\w* accepts any linkage keyword that starts with OS.
     */
    private static final Pattern C_LINKAGE = Pattern.compile("#\\s*pragma\\s+linkage\\s*\\(\\s*" + NAME
            + "\\s*,\\s*OS\\w*\\s*\\)", FLAGS);
    /**
     * The opening parenthesis is required, so only a call form sets the flag, not a bare mention
     * of the name.
     */
    private static final Pattern C_DLI = Pattern.compile("\\b(?:CTDLI|CEETDLI|AIBTDLI)\\s*\\(", FLAGS);
    private static final Pattern C_MQ = Pattern.compile("\\b" + MQ_API.pattern() + "\\s*\\(", FLAGS);
    private static final Pattern REXX_LABEL = Pattern.compile("^\\s*" + NAME + "\\s*:", FLAGS);
    private static final Pattern REXX_SQL = Pattern.compile("\\bADDRESS\\s+DSNREXX\\b", FLAGS);
    private static final Pattern REXX_CICS = Pattern.compile("\\bADDRESS\\s+(?:EXECCICS|CICS)\\b", FLAGS);
    private static final Pattern REXX_DLI = Pattern.compile("\\bADDRESS\\s+REXXTDLI\\b", FLAGS);
    private static final Pattern EASY_MACRO = Pattern.compile("%" + NAME, FLAGS);
    /**
     * SQL at the start of a statement, optionally after a "LABEL." prefix.
     */
    private static final Pattern EASY_SQL = Pattern.compile("^\\s*(?:[\\w-]+\\.\\s+)?SQL\\b", FLAGS);
    private static final Pattern EASY_DLI = Pattern.compile("\\bDLI\\b", FLAGS);
    private static final Pattern BLOCK_COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern LINE_COMMENT = Pattern.compile("//.*$", Pattern.MULTILINE);
    /**
     * A quote with no closing quote on the same line is left as it is.
     */
    private static final Pattern STRING = Pattern.compile("'[^'\\n]*'|\"[^\"\\n]*\"");
    private static final Pattern ASM_VCON = Pattern.compile("\\bV\\(\\s*" + NAME + "\\s*\\)", FLAGS);

    /**
     * Null means the language comes from the file's extension.
     */
    private String languageHint;

    public DependencyScanner() {
    }

    /**
     * Sets the language of the files this scanner reads: COB, ASM, C, CPP, PLI, REXX or EASY.
     */
    public void setLanguageHint(String languageHint) {
        this.languageHint = languageHint;
    }

    @Override
    public LogicalFile scan(String file, String sourceDir) throws IOException {
        // The file is read first, so an unreadable file throws before any LogicalFile is built.
        String text = readText(file, sourceDir);
        String language = languageHint;
        if (language == null) {
            language = extensionLanguages.get(extension(file));
        }
        // The language is stored before the "" substitution below, so a file of unknown language
        // keeps a null language; the four flags start false and only scanners set them.
        LogicalFile logicalFile = new LogicalFile(Utils.createLogicalName(file), file, language, false, false, false,
                false);
        if (language == null) {
            language = "";
        }
        // Upper-casing makes the hint case-insensitive.
        switch (language.toUpperCase()) {
        case "COB":
            scanCobol(logicalFile, text);
            break;
        case "PLI":
            scanPli(logicalFile, text);
            break;
        case "ASM":
            scanAssembler(logicalFile, text);
            break;
        case "C":
        case "CPP":
            scanC(logicalFile, text);
            break;
        case "REXX":
            scanRexx(logicalFile, text);
            break;
        case "EASY":
            scanEasytrieve(logicalFile, text);
            break;
        default:
            setExecFlags(logicalFile, text);
        }
        logger.trace("Scanned {} as language {}: {}", file, language, logicalFile);
        return logicalFile;
    }

    private void scanCobol(LogicalFile logicalFile, String text) {
        // Fixed form: columns 1-6 are the sequence area, a '*' or '/' in column 7 marks a comment line, and
        // columns 73-80 are ignored. A '*>' starts a floating comment.
        StringBuilder code = new StringBuilder();
        for (String line : text.split("\\r?\\n")) {
            // Index 6 is column 7, the indicator area.
            if (line.length() > 6 && (line.charAt(6) == '*' || line.charAt(6) == '/')) {
                continue;
            }
            // Keeps columns 8 through 72 (indexes 7 to 71); a line of 7 or fewer characters
            // contributes an empty line.
            String area = line.length() > 7 ? line.substring(7, Math.min(72, line.length())) : "";
            int comment = area.indexOf("*>");
            // The newline keeps words of adjacent lines apart; \s+ in the patterns still spans it,
            // so COPY and its name may sit on separate lines.
            code.append(comment < 0 ? area : area.substring(0, comment)).append('\n');
        }
        text = code.toString();
        setExecFlags(logicalFile, text);
        addSqlIncludes(logicalFile, text);
        Matcher copy = COBOL_COPY.matcher(text);
        while (copy.find()) {
            // One of groups 1 to 3 is always set; createLogicalName turns 'epsmtcom.cpy' into
            // EPSMTCOM.
            String name = first(copy, 1, 2, 3);
            String library = copy.group(4) == null ? SYSLIB : copy.group(4).toUpperCase();
            addDependency(logicalFile, Utils.createLogicalName(name), library, "COPY");
        }
        Matcher call = COBOL_CALL.matcher(text);
        while (call.find()) {
            // addCall upper-cases the name, so CALL 'cbltdli' sets the DL/I flag rather than
            // adding a dependency.
            addCall(logicalFile, first(call, 1, 2), SYSLIB);
        }
    }

    private void scanPli(LogicalFile logicalFile, String text) {
        // A space, not nothing, so tokens on either side of a comment do not join.
        text = BLOCK_COMMENT.matcher(text).replaceAll(" ");
        setExecFlags(logicalFile, text);
        addSqlIncludes(logicalFile, text);
        Matcher include = PLI_INCLUDE.matcher(text);
        while (include.find()) {
            // %INCLUDE A, LIB(B), 'C';
            for (String item : include.group(1).split(",")) {
                Matcher itemMatcher = PLI_INCLUDE_ITEM.matcher(item);
                if (!itemMatcher.matches()) {
                    continue;
                }
                String library = itemMatcher.group(1) == null ? SYSLIB : itemMatcher.group(1).toUpperCase();
                addDependency(logicalFile, Utils.createLogicalName(first(itemMatcher, 2, 3, 4, 5)), library, "INCLUDE");
            }
        }
        // A CALL of an entry declared in the program is a static call
        Set<String> entries = new HashSet<>();
        Matcher entry = PLI_ENTRY.matcher(text);
        while (entry.find()) {
            entries.add(entry.group(1).toUpperCase());
        }
        Matcher call = WORD_CALL.matcher(text);
        while (call.find()) {
            String name = call.group(1).toUpperCase();
            if (entries.contains(name) || dliInterfaces.contains(name) || MQ_API.matcher(name).matches()) {
                addCall(logicalFile, name, SYSLIB);
            }
        }
    }

    private void scanAssembler(LogicalFile logicalFile, String text) {
        for (String line : text.split("\\r?\\n")) {
            // A '*' in column 1 is an assembler comment and '.*' a macro comment.
            if (line.startsWith("*") || line.startsWith(".*")) {
                continue;
            }
            // Drops column 72 and beyond, the continuation and sequence columns.
            line = line.substring(0, Math.min(71, line.length()));
            // A statement that starts in column 1 has a label before its operation
            int op = line.isEmpty() || Character.isWhitespace(line.charAt(0)) ? 0 : 1;
            // The limit keeps the operands and any remarks in one token; "LBL COPY MEMBER" gives
            // op 1 and tokens LBL, COPY, MEMBER.
            String[] tokens = line.trim().split("\\s+", op + 2);
            // A line holding only a label has no operation and is skipped.
            if (tokens.length <= op || tokens[op].isEmpty()) {
                continue;
            }
            String operation = tokens[op].toUpperCase();
            String operands = tokens.length > op + 1 ? tokens[op + 1] : "";
            // "PROGA,(P1)" gives PROGA.
            String firstOperand = operands.split("[\\s,]", 2)[0];
            switch (operation) {
            case "COPY":
                // The member is upper-cased but, unlike the other languages, not passed through
                // createLogicalName.
                addDependency(logicalFile, firstOperand.toUpperCase(), SYSLIB, "COPY");
                break;
            case "EXEC":
                // Only this line is searched, so the EXEC keywords and an SQL INCLUDE name must be
                // on the same line to be seen.
                setExecFlags(logicalFile, line);
                addSqlIncludes(logicalFile, line);
                break;
            case "CALL":
                // CALL (15) is a call through a register, not a static one
                if (!firstOperand.isEmpty() && !firstOperand.startsWith("(")) {
                    addCall(logicalFile, firstOperand, SYSLIB);
                }
                break;
            case "DC":
                // Each V(NAME) external address constant is recorded as a static call.
                Matcher vcon = ASM_VCON.matcher(operands);
                while (vcon.find()) {
                    addCall(logicalFile, vcon.group(1), SYSLIB);
                }
                break;
            default:
            }
        }
    }

    private void scanC(LogicalFile logicalFile, String text) {
        text = LINE_COMMENT.matcher(BLOCK_COMMENT.matcher(text).replaceAll(" ")).replaceAll("");
        setExecFlags(logicalFile, text);
        addSqlIncludes(logicalFile, text);
        Matcher include = C_INCLUDE.matcher(text);
        while (include.find()) {
            addDependency(logicalFile, Utils.createLogicalName(include.group(1)), SYSLIB, "INCLUDE");
        }
        // #pragma linkage(NAME, OS) declares a routine that is called with static OS linkage
        Matcher linkage = C_LINKAGE.matcher(text);
        while (linkage.find()) {
            addCall(logicalFile, linkage.group(1), SYSLIB);
        }
        if (C_DLI.matcher(text).find()) {
            logicalFile.setDLI(true);
        }
        if (C_MQ.matcher(text).find()) {
            logicalFile.setMQ(true);
        }
    }

    private void scanRexx(LogicalFile logicalFile, String text) {
        text = BLOCK_COMMENT.matcher(text).replaceAll(" ");
        setExecFlags(logicalFile, text);
        if (REXX_SQL.matcher(text).find()) {
            logicalFile.setSQL(true);
        }
        if (REXX_CICS.matcher(text).find()) {
            logicalFile.setCICS(true);
        }
        if (REXX_DLI.matcher(text).find()) {
            logicalFile.setDLI(true);
        }
        // A CALL of a name that is neither a label of the exec nor a built-in function runs another exec
        text = STRING.matcher(text).replaceAll("''");
        Set<String> labels = new HashSet<>();
        Matcher label = REXX_LABEL.matcher(text);
        while (label.find()) {
            labels.add(label.group(1).toUpperCase());
        }
        Matcher call = WORD_CALL.matcher(text);
        while (call.find()) {
            String name = call.group(1).toUpperCase();
            if (!labels.contains(name) && !rexxBuiltIns.contains(name)) {
                // Called execs are looked up in library SYSEXEC rather than SYSLIB.
                addCall(logicalFile, name, "SYSEXEC");
            }
        }
    }

    private void scanEasytrieve(LogicalFile logicalFile, String text) {
        StringBuilder code = new StringBuilder();
        for (String line : text.split("\\r?\\n")) {
            // A '*' in column 1 marks a comment line.
            if (!line.startsWith("*")) {
                code.append(line).append('\n');
            }
        }
        text = code.toString();
        setExecFlags(logicalFile, text);
        if (EASY_SQL.matcher(text).find()) {
            logicalFile.setSQL(true);
        }
        if (EASY_DLI.matcher(text).find()) {
            logicalFile.setDLI(true);
        }
        // %NAME invokes a macro from the macro library
        Matcher macro = EASY_MACRO.matcher(STRING.matcher(text).replaceAll("''"));
        while (macro.find()) {
            addDependency(logicalFile, macro.group(1).toUpperCase(), "PANDD", "MACRO");
        }
        Matcher call = WORD_CALL.matcher(text);
        while (call.find()) {
            // Every CALL name is kept, filtered only through addCall.
            addCall(logicalFile, call.group(1), SYSLIB);
        }
    }

    /**
     * Flags are only ever set, never cleared, so several calls on one file accumulate.
     */
    private static void setExecFlags(LogicalFile logicalFile, String text) {
        if (EXEC_CICS.matcher(text).find()) {
            logicalFile.setCICS(true);
        }
        if (EXEC_SQL.matcher(text).find()) {
            logicalFile.setSQL(true);
        }
        if (EXEC_DLI.matcher(text).find()) {
            logicalFile.setDLI(true);
        }
    }

    private static void addSqlIncludes(LogicalFile logicalFile, String text) {
        Matcher include = SQL_INCLUDE.matcher(text);
        while (include.find()) {
            String name = include.group(1).toUpperCase();
            // SQLCA and SQLDA are supplied by the precompiler
            if (!name.equals("SQLCA") && !name.equals("SQLDA")) {
                addDependency(logicalFile, name, SYSLIB, "SQL INCLUDE");
            }
        }
    }

    /*
     * A static call of a DL/I or MQ interface module sets the flag; any other one is a dependency.
     */
    private static void addCall(LogicalFile logicalFile, String name, String library) {
        // Upper-cased first because the interface set holds upper-case names and the MQ pattern is
        // matched against the whole name.
        name = name.toUpperCase();
        if (dliInterfaces.contains(name)) {
            logicalFile.setDLI(true);
        } else if (MQ_API.matcher(name).matches()) {
            logicalFile.setMQ(true);
        } else {
            addDependency(logicalFile, name, library, "CALL");
        }
    }

    private static void addDependency(LogicalFile logicalFile, String lname, String library, String category) {
        LogicalDependency dependency = new LogicalDependency(lname, library, category);
        List<LogicalDependency> dependencies = logicalFile.getLogicalDependencies();
        // Whether a repeat is dropped depends on LogicalDependency's equals; otherwise the same
        // copybook named twice appears once.
        if (!dependencies.contains(dependency)) {
            dependencies.add(dependency);
        }
    }

    private static String first(Matcher matcher, int... groups) {
        for (int group : groups) {
            if (matcher.group(group) != null) {
                return matcher.group(group);
            }
        }
        // Callers pass only groups from an alternation that matched, so one of them is set and
        // null is not returned to them.
        return null;
    }

    private static String extension(String file) {
        // Only the last path element is examined, so a dot in a directory name is not taken as the
        // extension; "src.v2/prog" gives "".
        return Utils.getFileExtension(Paths.get(file).getFileName().toString()).toUpperCase();
    }

    /*
     * Reads a file in the encoding it is tagged with.
     */
    static String readText(String file, String sourceDir) throws IOException {
        // If file is an absolute path, resolve returns it unchanged and sourceDir is ignored.
        File path = Paths.get(sourceDir).resolve(file).toFile();
        return new String(Files.readAllBytes(path.toPath()), Utils.retrieveHFSEncoding(path));
    }
}
