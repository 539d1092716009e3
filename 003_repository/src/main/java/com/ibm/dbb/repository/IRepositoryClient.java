/*
 * Declares the client of the repository server, with calls on collections, logical files, impacted
 * files and build results. Collections can be addressed by name, by object or by id, and build
 * results by group and label or by id. Every call that reaches the server declares
 * ConnectionException; the settings methods do not. Each connection setting has both a plain
 * setter and a fluent form that returns the client.
 */
package com.ibm.dbb.repository;

import com.ibm.dbb.dependency.ImpactFile;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A client of the repository server: its connection settings, and the calls on collections, logical files,
 * impacted files and build results that it offers.
 */
public interface IRepositoryClient {

	void saveLogicalFile(String collectionName, LogicalFile lfile) throws ConnectionException;

	/**
	 * The batch form of saveLogicalFile, for many files in one collection.
	 */
	void saveLogicalFiles(String collectionName, List<LogicalFile> lfiles) throws ConnectionException;

	LogicalFile getLogicalFile(String collectionName, String file) throws ConnectionException;

	List<LogicalFile> getAllLogicalFiles(String collectionName, String logicalName) throws ConnectionException;

	/**
	 * Unlike the other lookups, this one searches several collections at once for a list of
	 * dependencies.
	 */
	List<ImpactFile> getAllImpactedFiles(List<String> collections, List<LogicalDependency> lds) throws ConnectionException;

	List<LogicalFile> getAllLogicalFiles(String collectionName, LogicalDependency logicalDependency) throws ConnectionException;

	void deleteLogicalFile(String collectionName, String file) throws ConnectionException;

	/**
	 * Three overloads identify the collection by name, by object or by id; the copy overloads
	 * below do the same.
	 */
	void deleteCollection(String collectionName) throws ConnectionException;

	void deleteCollection(Collection collection) throws ConnectionException;

	void deleteCollection(long id) throws ConnectionException;

	Collection copyCollection(Collection collection, String newName) throws ConnectionException;

	Collection copyCollection(String collectionName, String newName) throws ConnectionException;

	Collection copyCollection(long id, String newName) throws ConnectionException;

	/**
	 * The one-argument form returns a String. The four-argument form, with owner, team and
	 * permission, returns the Collection.
	 */
	String createCollection(String collectionName) throws ConnectionException;

	Collection createCollection(String name, String owner, String team, int permission) throws ConnectionException;

	boolean collectionExists(String collectionName) throws ConnectionException;

	String getLastStatus();

	int getLastStatusCode();

	BuildResult createBuildResult(String group, String label) throws ConnectionException;

	/**
	 * Looks up within one group, with state and status as filters.
	 */
	BuildResult getLastBuildResult(String group, int state, int status) throws ConnectionException;

	/**
	 * The query parameters are passed as name-to-value pairs.
	 */
	List<BuildResult> getAllBuildResults(Map<String, String> queryParms) throws ConnectionException;

	List<Collection> getAllCollections() throws ConnectionException;

	BuildResult getBuildResult(long id) throws ConnectionException;

	Collection getCollection(long id) throws ConnectionException;

	Collection getCollectionByName(String name) throws ConnectionException;

	BuildResult getBuildResult(String group, String label) throws ConnectionException;

	List<String> listBuildResultGroups() throws ConnectionException;

	List<String> listBuildResultLabels(String group) throws ConnectionException;

	void deleteBuildResults(String group) throws ConnectionException;

	void deleteBuildResult(long id) throws ConnectionException;

	void deleteBuildResult(BuildResult buildResult) throws ConnectionException;

	/**
	 * Protocols can be given as one String or as an array; getSslProtocols returns an array.
	 */
	void setSslProtocol(String protocols);

	void setSslProtocol(String[] protocols);

	String[] getSslProtocols();

	void setUrl(String url);

	void setUserId(String userId);

	String getUrl();

	void setPassword(String password);

	void setPasswordFile(File passwordFile);

	void setAuthentication(String authentication);

	void setForceSSLTrusted(boolean forceSSLTrusted);

	void setErrorStatusCode(int errorStatusCode);

	/**
	 * Fluent counterparts of the setters return the client, so the settings can be chained before
	 * a call.
	 */
	IRepositoryClient url(String url);

	IRepositoryClient userId(String userId);

	IRepositoryClient password(String password);

	IRepositoryClient errorStatusCode(int errorStatusCode);

	IRepositoryClient passwordFile(File passwordFile);

	IRepositoryClient authentication(String authentication);

	IRepositoryClient forceSSLTrusted(boolean forceSSLTrusted);

	String getUserId();

	String getPassword();

	File getPasswordFile();

	String getAuthentication();

	boolean isForceSSLTrusted();

	int getErrorStatusCode();

	/**
	 * Declares ConnectionException, so the version is obtained from the server.
	 */
	Version getServerVersion() throws ConnectionException;
}
