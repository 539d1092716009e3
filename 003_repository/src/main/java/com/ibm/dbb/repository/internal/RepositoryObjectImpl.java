package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.IRepositoryClient;
import com.ibm.dbb.repository.RepositoryObject;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

/**
 * An abstract repository class with common fields and methods
 * for all DBB repository objects.
 */
public abstract class RepositoryObjectImpl implements RepositoryObject, RepositoryConstants {

	protected long id;
	private String created;
	private String createdBy;
	private String lastUpdated;
	private String lastUpdatedBy;
	private String url = null;
	private InternalRepositoryClient repo;

	/**
	 * Creates the repository object with the specified parameters.
	 */
	protected RepositoryObjectImpl(long id, String created, String createdBy,
			String lastUpdated, String lastUpdatedBy,
			IRepositoryClient repositoryClient) {
		
		this.id = id;
		this.created = created;
		this.createdBy = createdBy;
		this.lastUpdated = lastUpdated;
		this.lastUpdatedBy = lastUpdatedBy;
		this.repo = repositoryClient==null ? null : new InternalRepositoryClient(repositoryClient);
		
	}

	/**
	 * @return the id
	 */
	@Override
	public long getId() {
		return id;
	}

	/**
	 * @return the created
	 */
	@Override
	public String getCreated() {
		return created;
	}

	/**
	 * @return the createdBy
	 */
	@Override
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * @return the lastUpdated
	 */
	@Override
	public String getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * @return the lastUpdatedBy
	 */
	@Override
	public String getLastUpdatedBy() {
		return lastUpdatedBy;
	}

	/**
	 * Converts this object to a JSON representation.
	 * @return a JSON object
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject jObj = new JSONObject();
		jObj.put("id", id);
		if (created!=null && created.length()>0) jObj.put("created", created);
		if (createdBy!=null && createdBy.length()>0) jObj.put("createdBy", createdBy);
		if (lastUpdated!=null && lastUpdated.length()>0) jObj.put("lastUpdated", lastUpdated);
		if (lastUpdatedBy!=null && lastUpdatedBy.length()>0) jObj.put("lastUpdatedBy", lastUpdatedBy);
		return jObj;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String s = null;
		try {
			s = toJSON().serialize();
		} catch (IOException ioe) {
			s = ioe.getMessage();
		}
		return s;
	}
	
	/**
	 * Returns a URL reference to this object in the repository server.
	 * @return the url
	 */
	@Override
	public String getUrl() {
		if (url==null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(getRepo().getUrl());
			if (!getRepo().getUrl().endsWith("/")) {
				buffer.append("/");
			}
			buffer.append("rest/"+getRestService()+"/"+getId());
			url = buffer.toString();
		}
		return url;
	}

	public InternalRepositoryClient getRepo() {
		return repo;
	}

	protected void setRepositoryClient(IRepositoryClient repositoryClient) {
		this.repo = new InternalRepositoryClient(repositoryClient);
	}
	
	/**
	 * Updates this object's created and last updated metadata.
	 * @param source
	 */
	public void update(RepositoryObject source) {

		RepositoryObjectImpl src = (RepositoryObjectImpl)source;
		
		this.createdBy = src.createdBy;
		this.created = src.created;
		this.lastUpdatedBy = src.lastUpdatedBy;
		this.lastUpdated = src.lastUpdated;

	}

}
