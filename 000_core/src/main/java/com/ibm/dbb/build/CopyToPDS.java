package com.ibm.dbb.build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.build.report.records.ExecuteRecord;
import com.ibm.dbb.dependency.PhysicalDependency;

import standin.zos.ZosHost;

/**
 * Copies a z/OS UNIX file, or the resolved files of a dependency list, to members of a partitioned data set. In
 * TEXT mode the data is converted from the file's encoding to the data set's; BINARY copies the bytes.
 */
public class CopyToPDS implements IExecute {

    private File file;
    private String dataset;
    private String member;
    private DBBConstants.CopyMode copyMode = DBBConstants.CopyMode.TEXT;
    private List<PhysicalDependency> dependencies;
    private String deployType;
    private boolean output;
    private String hfsEncoding;
    private String pdsEncoding;
    private String volser;

    public CopyToPDS() {}

    public CopyToPDS file(File file) {
        this.file = file;
        return this;
    }

    public CopyToPDS dataset(String dataset) {
        this.dataset = dataset;
        return this;
    }

    /** Sets the member; without one, the member is named by {@link #createMemberName(String)} from the file. */
    public CopyToPDS member(String member) {
        this.member = member;
        return this;
    }

    public CopyToPDS copyMode(DBBConstants.CopyMode copyMode) {
        this.copyMode = copyMode;
        return this;
    }

    /** Copies each resolved dependency's file to the member named from it. */
    public CopyToPDS dependencies(List<PhysicalDependency> dependencies) {
        this.dependencies = dependencies;
        return this;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public void setCopyMode(DBBConstants.CopyMode copyMode) {
        this.copyMode = copyMode;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    /** Marks the copied member as an output of the build. */
    public void setOutput(boolean output) {
        this.output = output;
    }

    public void setHFSEncoding(String hfsEncoding) {
        this.hfsEncoding = hfsEncoding;
    }

    public void setPDSEncoding(String pdsEncoding) {
        this.pdsEncoding = pdsEncoding;
    }

    /** Sets the volume of a data set that is not cataloged. */
    public void setVolser(String volser) {
        this.volser = volser;
    }

    /**
     * Returns the member name for a file: its base name upper-cased with the last extension removed, cut to the
     * 8 characters a member name can have (e.g. {@code tests/TPROG.bzucfg} gives {@code TPROG}).
     */
    public static String createMemberName(String path) {
        String name = Utils.createLogicalName(path);
        return name.length() > 8 ? name.substring(0, 8) : name;
    }

    /**
     * Copies the file, then the resolved dependencies, to the data set.
     *
     * @return 0; nothing is copied in preview
     */
    @Override
    public int execute() throws BuildException {
        String fileMember = member != null || file == null ? member : createMemberName(file.getPath());
        if (output && file != null) {
            ExecuteRecord record = new ExecuteRecord("CopyToPDS");
            record.addOutput(dataset + "(" + fileMember + ")", null, deployType);
            AbstractExec.report(record);
        }
        if (AbstractExec.isReportOnly("CopyToPDS " + (file != null ? file : dependencies) + " " + dataset)) {
            return 0;
        }
        AbstractExec.requireNonNull(dataset, "dataset");
        if (file == null && dependencies == null) {
            AbstractExec.requireNonNull(file, "file");
        }
        if (file != null) {
            copy(file, fileMember);
        }
        if (dependencies != null) {
            for (PhysicalDependency dependency : dependencies) {
                if (dependency.isResolved()) {
                    copy(new File(dependency.getSourceDir(), dependency.getFile()),
                            createMemberName(dependency.getFile()));
                }
            }
        }
        return 0;
    }

    private void copy(File source, String target) throws BuildException {
        try {
            byte[] data = Files.readAllBytes(source.toPath());
            if (copyMode != DBBConstants.CopyMode.BINARY) {
                data = new String(data, hfsEncoding != null ? hfsEncoding : Utils.retrieveHFSEncoding(source))
                        .getBytes(AbstractExec.pdsEncoding(pdsEncoding));
            }
            ZosHost.write(dataset, target, data, false);
        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("Copy_FAILED", source, dataset + "(" + target + ")",
                    e.getMessage()), e);
        }
    }
}
