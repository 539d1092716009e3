package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.ManagedObject;

/**
 * Implementation of a managed change indicating a modification of the state of a BuildResult.
 *
 *
 */
public class StateChange implements ManagedChange {
	
	/**
	 * New state for the build result, stored as given with no range check.
	 */
	private int value;
	
	/**
	 * @param value the new state value
	 */
	public StateChange(int value) {
		this.value = value;
	}
	
	public ChangeAction getAction() {
		return ChangeAction.MODIFY;
	}

	
	public ChangeType getType() {
		return ChangeType.STATE;
	}
	
	public int getValue() {
		return value;
	}

	/**
	 * Only valid for build results, since the cast throws ClassCastException for any other managed
	 * object.
	 */
	public void process(InternalRepositoryClient client, ManagedObject managedObject) throws ConnectionException {
		client.processStateChange((BuildResultImpl)managedObject, this);	
	}
}
