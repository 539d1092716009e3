package com.ibm.dbb.dependency;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.dbb.build.internal.Utils;

/**
 * Scans a unit-test configuration file (XML). Each playback element names a recording of the test; its
 * moduleName becomes a dependency of library SYSPLAY, category PLAYBACK, whose logical name is the recording's
 * member name (a name given with an extension, such as "TPROG.rec", gives "TPROG").
 */
public class ZUnitConfigScanner implements IDependencyScanner {

    private static final Pattern PLAYBACK = Pattern.compile(
            "<(?:[\\w.-]+:)?playback\\b[^>]*?\\bmoduleName\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    @Override
    public LogicalFile scan(String file, String sourceDir) throws IOException {
        String text = DependencyScanner.readText(file, sourceDir);
        LogicalFile logicalFile = new LogicalFile(Utils.createLogicalName(file), file, "ZUNIT", false, false,
                false, false);
        Matcher playback = PLAYBACK.matcher(text);
        while (playback.find()) {
            LogicalDependency dependency = new LogicalDependency(Utils.createLogicalName(playback.group(1)),
                    "SYSPLAY", "PLAYBACK");
            if (!logicalFile.getLogicalDependencies().contains(dependency)) {
                logicalFile.addLogicalDependency(dependency);
            }
        }
        return logicalFile;
    }
}
