/*
 * Stages a change to a build result's JSON report data, with a fixed content type and no name or
 * id. It hands the change to the client's build report data handler.
 */
package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.ManagedObject;

import java.io.InputStream;

public class BuildReportDataChange extends AttachmentChange {

    public BuildReportDataChange(ChangeAction action, InputStream content) {
        super(action, content, "application/json");
    }

    @Override
    public ChangeType getType() {
        return ChangeType.BUILD_REPORT_DATA;
    }

    @Override
    public void process(InternalRepositoryClient client, ManagedObject managedObject) throws ConnectionException {
        client.processBuildReportDataChange((BuildResultImpl) managedObject, this);
    }

}
