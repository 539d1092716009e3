package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.ManagedObject;

/**
 * Implementation of a managed change indicating a modification of the status of a BuildResult.
 *
 *
 */
public class StatusChange implements ManagedChange {
	
	/**
	 * New status for the build result, stored as given with no range check.
	 */
	private int value;
	
	/**
	 * @param value the new status value
	 */
	public StatusChange(int value) {
		this.value = value;
	}
	
	public ChangeAction getAction() {
		return ChangeAction.MODIFY;
	}

	
	public ChangeType getType() {
		return ChangeType.STATUS;
	}
	
	public int getValue() {
		return value;
	}

	/**
	 * Only valid for build results, since any other managed object fails the cast with
	 * ClassCastException.
	 */
	public void process(InternalRepositoryClient client, ManagedObject managedObject) throws ConnectionException {
		client.processStatusChange((BuildResultImpl)managedObject, this);	
	}
}
