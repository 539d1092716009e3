/*
 * Holds the server's name, version, build and build date, set once by the constructor and never
 * changed afterwards, since there are no setters.
 */
package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.Version;

/**
 * The version of the repository server as it answers it.
 */
public class VersionImpl implements Version {

	private String name;
	private String version;
	private String build;
	private String date;

	public VersionImpl(String name, String version, String build, String date) {
		this.name = name;
		this.version = version;
		this.build = build;
		this.date = date;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getBuild() {
		return build;
	}

	@Override
	public String getDate() {
		return date;
	}

	/**
	 * Joins the four fields into one line, and a null field prints as the text null.
	 */
	@Override
	public String toString() {
		return name + " " + version + " (build " + build + ", " + date + ")";
	}
}
