package com.ibm.dbb.dependency;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.zos.ZosHost;

/**
 * Scans a load module for the parts it was bound from, so that impact analysis finds the programs that statically
 * include a changed module. Parts whose library matches the exclude filter (e.g. the runtime libraries) are left
 * out.
 */
public class LinkEditScanner {

    private static final Pattern MEMBER = Pattern.compile("^([^()]+)\\(([^()]+)\\)$");

    private Pattern excludeFilter;

    public LinkEditScanner() {}

    /** Sets a regular expression; included parts whose library name matches it are not dependencies. */
    public void setExcludeFilter(String excludeFilter) {
        this.excludeFilter = excludeFilter == null ? null : Pattern.compile(excludeFilter, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Scans the load module {@code DSN(MEMBER)} bound for a build file.
     *
     * @return the load module as a logical file of the build file, named by the member, with a LINK dependency on
     *         each included part outside the exclude filter
     */
    public LogicalFile scan(String buildFile, String dsn) throws IOException {
        Matcher loadModule = MEMBER.matcher(dsn.trim());
        if (!loadModule.matches()) {
            throw new IOException("Not a load module member: " + dsn);
        }
        LogicalFile logicalFile = new LogicalFile(loadModule.group(2).trim().toUpperCase(), buildFile);
        for (String part : ZosHost.loadModuleParts(loadModule.group(1), loadModule.group(2))) {
            Matcher matcher = MEMBER.matcher(part);
            if (matcher.matches() && (excludeFilter == null || !excludeFilter.matcher(matcher.group(1)).matches())) {
                logicalFile.addLogicalDependency(new LogicalDependency(matcher.group(2), matcher.group(1), "LINK"));
            }
        }
        return logicalFile;
    }
}
