/*
 * Stages a batch of logical files to save to or delete from a collection, and process hands the
 * batch to the client, which deletes each file separately or saves the list in one call. Both
 * constructors copy into the change's own list, while getLogicalFiles returns that list itself.
 */
package com.ibm.dbb.repository.internal;

import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.ManagedObject;

import java.util.ArrayList;
import java.util.List;

public class LogicalFileChange implements ManagedChange {

	private ChangeAction action;
	private List<LogicalFile> logicalFiles = new ArrayList<LogicalFile>();

	public LogicalFileChange(ChangeAction action, LogicalFile logicalFile) {
		this.action = action;
		this.logicalFiles.add(logicalFile);
	}

	public LogicalFileChange(ChangeAction action, List<LogicalFile> logicalFiles) {
		this.action = action;
		this.logicalFiles.addAll(logicalFiles);
	}

	public ChangeAction getAction() {
		return action;
	}

	public ChangeType getType() {
		return ChangeType.PROPERTY;
	}

	public List<LogicalFile> getLogicalFiles() {
		return this.logicalFiles;
	}

	/**
	 * The managed object must be a CollectionImpl.
	 */
	public void process(InternalRepositoryClient repoClient, ManagedObject managedObject) throws ConnectionException {
		repoClient.processLogicalFileChange((CollectionImpl) managedObject, this);
	}
}
