/*
 * Records one change to a named property, holding either a single value or a set of values, and
 * when processed passes itself to the repository client to apply to a build result.
 */
package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.ManagedObject;

import java.util.Set;

public class PropertyChange implements ManagedChange {

	private ChangeAction action;
	private String name;
	private String value;
	private Set<String> values;
	
	public PropertyChange(ChangeAction action, String name, String value) {
		this.action = action;
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Leaves value null, as the other constructor leaves values null, so each instance carries
	 * only one of the two.
	 */
	public PropertyChange(ChangeAction action, String name, Set<String> values) {
		this.action = action;
		this.name = name;
		this.values = values;
	}
	
	@Override
	public ChangeAction getAction() {
		return action;
	}
	
	@Override
	public ChangeType getType() {
		return ChangeType.PROPERTY;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	public Set<String> getValues() {
		return values;
	}
	
	@Override
	public void process(InternalRepositoryClient client, ManagedObject managedObject) throws ConnectionException {
		// The managed object must be a BuildResultImpl; any other type makes this cast throw
		// ClassCastException.
		client.processPropertyChange((BuildResultImpl)managedObject, this);   
	}
	
}
