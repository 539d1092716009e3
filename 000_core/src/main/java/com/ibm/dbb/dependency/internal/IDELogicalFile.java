package com.ibm.dbb.dependency.internal;

import java.util.ArrayList;
import java.util.List;

import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.dependency.PhysicalDependency;

/**
 * A logical file described by the IDE's dependency file for a user build. Its dependencies arrive already
 * resolved, so the physical dependencies added to it are kept and handed out as they are.
 */
public class IDELogicalFile extends LogicalFile {

    private final List<PhysicalDependency> physicalDependencies = new ArrayList<>();

    public IDELogicalFile(String lname, String file, String language, boolean cics, boolean sql, boolean dli,
            boolean mq) {
        super(lname, file, language, cics, sql, dli, mq);
    }

    @Override
    public void addLogicalDependency(LogicalDependency dependency) {
        super.addLogicalDependency(dependency);
        if (dependency instanceof PhysicalDependency) {
            physicalDependencies.add((PhysicalDependency) dependency);
        }
    }

    /**
     * Returns the resolved dependencies the IDE named (never null).
     */
    public List<PhysicalDependency> getPhysicalDependencies() {
        return physicalDependencies;
    }
}
