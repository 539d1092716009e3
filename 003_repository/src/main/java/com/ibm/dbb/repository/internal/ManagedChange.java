/*
 * Contract for a staged edit to a managed object: its action, its kind, and process, which passes
 * the change to the matching client method that sends it.
 */
package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.ManagedObject;

public interface ManagedChange {

	public enum ChangeAction {ADD, MODIFY, DELETE}; 
	public enum ChangeType {PROPERTY, ATTACHMENT, BUILD_REPORT, BUILD_REPORT_DATA, STATE, STATUS, NAME, OWNERSHIP}; 
	public ChangeAction getAction();
	public ChangeType getType();
	public void process(InternalRepositoryClient repoClient, ManagedObject managedObject) throws ConnectionException;

	
}
