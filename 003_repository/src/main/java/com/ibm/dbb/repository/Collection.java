package com.ibm.dbb.repository;

import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;

import java.util.List;

/**
 * A named collection of logical files in the repository server. Added and deleted logical files are staged
 * and sent by {@link #save()}.
 */
public interface Collection extends ManagedObject {

	String getName();

	void setName(String name);

	LogicalFile getLogicalFile(String file) throws ConnectionException;

	List<LogicalFile> getLogicalFiles(String logicalName) throws ConnectionException;

	List<LogicalFile> getLogicalFiles(LogicalDependency logicalDependency) throws ConnectionException;

	void deleteLogicalFile(String file) throws ConnectionException;

	void addLogicalFile(LogicalFile logicalFile);

	void addLogicalFiles(List<LogicalFile> logicalFiles);

	/**
	 * Copies this collection with its logical files to a new collection in the server.
	 */
	Collection copy(String newName) throws ConnectionException;
}
