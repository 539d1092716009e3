package com.ibm.dbb.repository;

/**
 * A named piece of content (e.g. a log) attached to a build result.
 */
public interface Attachment extends RepositoryObject {

	String getName();

	String getContentType();

	long getSize();
}
