/*
 * Holds new owner, team and permission values for one managed object and, when processed, sends
 * them together as one JSON PUT. Fields left unset, meaning a null owner or team or a permission
 * of -1, are left out of the body.
 */
package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.ManagedObject;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

public class OwnershipChange implements ManagedChange {

	private String owner;
	private String team;
	private int permission = -1;
	
	public ChangeAction getAction() {
		return ChangeAction.MODIFY;
	}

	public ChangeType getType() {
		return ChangeType.OWNERSHIP;
	}


	public void process(InternalRepositoryClient repoClient, ManagedObject managedObject) throws ConnectionException {
		repoClient.processOwnershipChange(managedObject, this);

	}


	
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

		
	/**
	 * An empty owner is also left out. The permission is written as an octal string, so 0640
	 * (decimal 416) becomes "640".
	 */
	public String toJSON() throws IOException {
		JSONObject jObj = new JSONObject();
		if (owner != null && owner.length() > 0) {
			jObj.put("owner", owner);
		}
		if (team != null) {
			jObj.put("team", team);
		}
		if (permission != -1) {
			jObj.put("permission", Integer.toOctalString(permission));
		}
		return jObj.serialize();
	}


	protected String nameValue(String name, int value, boolean addComma) {
		return (value == -1) ? "" : nameValue(name, Integer.toOctalString(value), addComma);
	}
	
	/**
	 * Builds a quoted "name" : "value" fragment, with a leading comma when asked, and an empty
	 * string for a null value; nameValue("team", "dev", true) gives ,"team" : "dev".
	 */
	protected String nameValue(String name, String value, boolean addComma) {
		return (value == null) ? "" : ((addComma) ? "," : "") + "\"" + name + "\" : \"" + value + "\""; 
	}
}
