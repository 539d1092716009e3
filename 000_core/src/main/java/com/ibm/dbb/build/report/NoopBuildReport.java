package com.ibm.dbb.build.report;

import java.io.File;
import java.io.IOException;

import com.ibm.dbb.build.report.records.AbstractRecord;

/**
 * The report in place while no build report was created: it keeps no record and writes no file.
 */
public class NoopBuildReport extends BuildReport {

    @Override
    public void addRecord(AbstractRecord record) {
    }

    @Override
    public void save(File file) throws IOException {
    }

    @Override
    public void generateHTML(File file) throws IOException {
    }
}
