package com.ibm.dbb.repository;

import com.ibm.json.java.JSONObject;

/**
 * An object kept by the repository server: its id and who created and last updated it when.
 */
public interface RepositoryObject {

	long getId();

	String getCreated();

	String getCreatedBy();

	String getLastUpdated();

	String getLastUpdatedBy();

	JSONObject toJSON();

	/**
	 * @return the URL of this object in the repository server
	 */
	String getUrl();

	/**
	 * @return the name of the REST service that serves this kind of object, e.g. "buildResult"
	 */
	String getRestService();
}
