package com.ibm.dbb.build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.internal.Utils;

import standin.zos.ZosHost;

/**
 * Copies a data set member (or a sequential data set, or a DD of an {@link MVSExec} after its run) to a z/OS UNIX
 * file. In TEXT mode the data is converted from the data set's encoding to the file's; BINARY copies the bytes.
 */
public class CopyToHFS implements IExecute {

    private static final Pattern QUALIFIED = Pattern.compile("^(?://)?'?([^'()]+)(?:\\(([^'()]+)\\))?'?$");

    private String dataset;
    private String member;
    private File file;
    private DBBConstants.CopyMode copyMode = DBBConstants.CopyMode.TEXT;
    private boolean append;
    private String pdsEncoding;
    private String hfsEncoding;
    private String volser;
    private String ddName;

    public CopyToHFS() {}

    public CopyToHFS dataset(String dataset) {
        setDataset(dataset);
        return this;
    }

    public CopyToHFS member(String member) {
        this.member = member;
        return this;
    }

    public CopyToHFS file(File file) {
        this.file = file;
        return this;
    }

    public CopyToHFS copyMode(DBBConstants.CopyMode copyMode) {
        this.copyMode = copyMode;
        return this;
    }

    /** Names the DD of the {@link MVSExec} this copy is registered with, copied after the program's run. */
    public CopyToHFS ddName(String ddName) {
        this.ddName = ddName;
        return this;
    }

    public CopyToHFS append(boolean append) {
        this.append = append;
        return this;
    }

    /**
     * Sets the data set: {@code DSN}, {@code DSN(MEMBER)} or the z/OS UNIX form {@code //'DSN(MEMBER)'}; a member
     * given in it is the member copied.
     */
    public void setDataset(String dataset) {
        Matcher matcher = dataset == null ? null : QUALIFIED.matcher(dataset.trim());
        if (matcher != null && matcher.matches()) {
            this.dataset = matcher.group(1);
            if (matcher.group(2) != null) {
                this.member = matcher.group(2);
            }
        } else {
            this.dataset = dataset;
        }
    }

    public void setMember(String member) {
        this.member = member;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setCopyMode(DBBConstants.CopyMode copyMode) {
        this.copyMode = copyMode;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public void setPDSEncoding(String pdsEncoding) {
        this.pdsEncoding = pdsEncoding;
    }

    public void setHFSEncoding(String hfsEncoding) {
        this.hfsEncoding = hfsEncoding;
    }

    /** Sets the volume of a data set that is not cataloged. */
    public void setVolser(String volser) {
        this.volser = volser;
    }

    public String getDdName() {
        return ddName;
    }

    /**
     * Copies the member to the file.
     *
     * @return 0; nothing is copied in preview
     */
    public int copy() throws BuildException {
        if (AbstractExec.isReportOnly("CopyToHFS " + dataset + (member != null ? "(" + member + ")" : ""))) {
            return 0;
        }
        AbstractExec.requireNonNull(dataset, "dataset");
        try {
            write(ZosHost.read(dataset, member));
        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("Copy_FAILED", dataset + (member != null ? "(" + member
                    + ")" : ""), file, e.getMessage()), e);
        }
        return 0;
    }

    @Override
    public int execute() throws BuildException {
        return copy();
    }

    /** Copies the data set a DD was allocated to, after the run of the program that used it. */
    void copyFrom(ZosHost.Allocation dd) throws BuildException {
        try {
            write(Files.readAllBytes(dd.file.toPath()));
        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("Copy_FAILED", dd.ddname, file, e.getMessage()), e);
        }
    }

    private void write(byte[] data) throws BuildException, IOException {
        AbstractExec.requireNonNull(file, "file");
        if (copyMode != DBBConstants.CopyMode.BINARY) {
            data = new String(data, AbstractExec.pdsEncoding(pdsEncoding))
                    .getBytes(AbstractExec.hfsEncoding(hfsEncoding));
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.write(file.toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        if (copyMode != DBBConstants.CopyMode.BINARY) {
            Utils.tagFile(file.getPath(), AbstractExec.hfsEncoding(hfsEncoding));
        }
    }
}
