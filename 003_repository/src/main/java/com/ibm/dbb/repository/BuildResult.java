package com.ibm.dbb.repository;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * The result of one build, kept by the repository server under a group and a label: its state, status,
 * properties, attachments and build report. Changes are staged and sent by {@link #save()}.
 */
public interface BuildResult extends ManagedObject {

	String getGroup();

	String getLabel();

	int getState();

	void setState(int value);

	int getStatus();

	void setStatus(int value);

	InputStream fetchBuildReport() throws ConnectionException;

	InputStream fetchBuildReportData() throws ConnectionException;

	void setBuildReport(InputStream content);

	void setBuildReportData(InputStream content);

	String getProperty(String name);

	Set<String> getPropertyValues(String name);

	void setProperty(String name, String value);

	void setProperty(String name, Set<String> values);

	void addProperty(String name, String value);

	void addProperty(String name, Set<String> values);

	void deleteProperty(String name);

	void deleteProperty(String name, String value);

	Set<String> getPropertyNames();

	InputStream fetchAttachment(String name) throws ConnectionException;

	InputStream fetchAttachment(long id) throws ConnectionException;

	void addAttachment(String name, InputStream content);

	void addAttachment(String name, InputStream content, String contentType);

	void deleteAttachment(String name);

	void deleteAttachment(long id);

	void updateAttachment(String name, InputStream content);

	void updateAttachment(long id, InputStream content, String contentType);

	List<String> getAttachmentNames();

	List<Attachment> getAttachments();

	List<Attachment> getAttachments(String name);
}
