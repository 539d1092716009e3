package com.ibm.dbb.repository;

/**
 * The name, version, build and build date of the repository server.
 */
public interface Version {

	String getName();

	String getVersion();

	String getBuild();

	String getDate();
}
