package com.ibm.dbb.repository;

/**
 * A repository object with an owner, a team and permissions. Changes made through its setters are staged
 * and sent to the server by {@link #save()}.
 */
public interface ManagedObject extends RepositoryObject {

	String getOwner();

	void setOwner(String owner);

	String getTeam();

	void setTeam(String team);

	int getPermission();

	void setPermission(int permission);

	void save() throws ConnectionException;

	/**
	 * Reloads this object from the server.
	 */
	void refresh() throws ConnectionException;

	void clearUnsavedChanges();

	boolean hasUnsavedChanges();
}
