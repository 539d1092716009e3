package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.IRepositoryClient;
import com.ibm.dbb.repository.ManagedObject;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for server-side objects whose edits are staged locally and sent only on save.
 */
public abstract class ManagedObjectImpl extends RepositoryObjectImpl implements ManagedObject, RepositoryConstants {
	
	private String owner = null;
	private String team = null;
	private int permission = -1;
	
	private ArrayList<ManagedChange> stagedChanges;
	private OwnershipChange ownershipChange = null;

	protected ManagedObjectImpl(long id, String owner, String team, int permission, IRepositoryClient repositoryClient,
			String created, String createdBy, String lastUpdated, String lastUpdatedBy) {
		super(id, created, createdBy, lastUpdated, lastUpdatedBy, repositoryClient);
		// Without an explicit owner, the creator is taken as owner.
		this.owner = (owner == null) ? createdBy : owner;
		this.team = team;
		// default permission is rw-rw-r--
		this.permission = (permission != -1) ? permission : 0664; 
		stagedChanges = new ArrayList<ManagedChange>();
	}


	/**
	 * Returns the permission attributes that are set of this
	 * managed object.  The permission is represented in standard
	 * octal notation.  For example, 0640 means the owner can 
	 * read and write the object; group members can read
	 * the object and others have no access permission. 
	 */
	public int getPermission() {
		return this.permission;
	}
	
	
	/**
	 * Set the permission attribute of this managed object.  The permission
	 * is represented in standard octal notation.  For example 0640 means
	 * the owner can read and write the object; group members can read
	 * the object, and others have no access permission.
	 */
	public void setPermission(int permission) {
		// The setters only stage the change. The getters keep returning the loaded values until
		// save refreshes them.
		getOwnershipChange().setPermission(permission);
	}

		
	public String getTeam() {
		return this.team;
	}


	public void setTeam(String team) {
		getOwnershipChange().setTeam(team);
	}

	
	public String getOwner() {
		return this.owner;
	}


	public void setOwner(String owner) {
		getOwnershipChange().setOwner(owner);
	}

	
	/**
	 * At most one OwnershipChange is staged. The nested call finds the field already set, so it
	 * returns the same instance.
	 */
	private OwnershipChange getOwnershipChange() {
		if (ownershipChange == null) {
			ownershipChange = new OwnershipChange();
			stagedChanges.add(getOwnershipChange());
		}
		return ownershipChange;
	}


	public JSONObject toJSON() {
		JSONObject jObj = super.toJSON();
		if (owner != null && owner.length() > 0) {
			jObj.put("owner", owner);
		}
		if (team != null) {
			jObj.put("team", team);
		}
		if (permission != -1) {
			// Written as an octal string, for example 0640 gives "640".
			jObj.put("permission", Integer.toOctalString(permission));
		}
		return jObj;
	}

	
	public void save() throws ConnectionException {
		ManagedChange ownerChange = null;
		// The ownership change is always sent after all other changes, whatever order they were
		// staged in.
		for (ManagedChange change : stagedChanges) {
			if (change instanceof OwnershipChange) {
				ownerChange = change;
			} else {
				change.process(getRepo(), this);
			}
		}
		if (ownerChange != null) {
			ownerChange.process(getRepo(), this);
		}
		// If any change throws, this line is not reached and everything stays staged, including
		// changes already sent.
		clearUnsavedChanges();
		refresh();
	}

	
	public void clearUnsavedChanges() {
		stagedChanges.clear();
		ownershipChange = null;
	}


	@Override
	public abstract void refresh() throws ConnectionException;


	public boolean hasUnsavedChanges() {
		return (stagedChanges.size() > 0);
	}


	protected List<ManagedChange> getStagedChanges() {
		return stagedChanges;
	}


	/**
	 * The source must be a ManagedObjectImpl.
	 */
	public void update(ManagedObject source) {
		super.update(source);
		ManagedObjectImpl src = (ManagedObjectImpl) source;
		this.owner = src.owner;
		this.team = src.team;
		this.permission = src.permission;
	}


}
