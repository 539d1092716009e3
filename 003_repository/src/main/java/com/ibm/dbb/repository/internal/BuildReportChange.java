/*
 * Stages a change to a build result's HTML report with a fixed content type and no name or id. It
 * hands the change to the client's build report handler instead of the generic attachment one.
 */
package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.ManagedObject;

import java.io.InputStream;

public class BuildReportChange extends AttachmentChange {

    public BuildReportChange(ChangeAction action, InputStream content) {
        super(action, content, "application/html");
    }

    @Override
    public ChangeType getType() {
        return ChangeType.BUILD_REPORT;
    }

    @Override
    public void process(InternalRepositoryClient client, ManagedObject managedObject) throws ConnectionException {
        client.processBuildReportChange((BuildResultImpl) managedObject, this);
    }

}
