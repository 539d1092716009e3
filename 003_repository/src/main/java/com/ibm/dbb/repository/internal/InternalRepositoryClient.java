/*
 * Extends the repository client with calls that send staged edits of build results and collections
 * to the REST server and that fetch report and attachment streams. A staged change's process
 * method calls the matching processXxxChange here, which builds a URL with getUrl, sends one or
 * more HTTP requests, stores each response in the inherited lastResponse and passes it to
 * handleResponseError. Every request overwrites lastResponse, so getLastStatusCode and
 * getLastStatus describe only the most recent call and are checked right after it. Request bodies
 * taken from streams are read fully into memory before sending.
 */
package com.ibm.dbb.repository.internal;

import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.repository.Attachment;
import com.ibm.dbb.repository.BuildResult;
import com.ibm.dbb.repository.Collection;
import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.IRepositoryClient;
import com.ibm.dbb.repository.ManagedObject;
import com.ibm.dbb.repository.RepositoryClient;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InternalRepositoryClient extends RepositoryClient {

	private static Logger logger = LogManager.getLogger(InternalRepositoryClient.class);

	/**
	 * Copies every connection setting of the given client, so requests made here use the same base
	 * URL, user, password or password file, authentication and SSL trust setting.
	 */
	public InternalRepositoryClient(IRepositoryClient client) {
		this.authentication = client.getAuthentication();
		this.baseUrl = client.getUrl();
		this.forceSSLTrusted = client.isForceSSLTrusted();
		this.password = client.getPassword();
		this.passwordFile = client.getPasswordFile();
		this.userId = client.getUserId();
	}

	/**
	 * Fetches a fresh copy by id and copies its fields into the given object in place, so existing
	 * references to it see the server data; a null fetch leaves it unchanged. The cast means the
	 * argument must be a BuildResultImpl.
	 */
	public void refreshBuildResult(BuildResult buildResult) throws ConnectionException {
		
		BuildResult temp = getBuildResult(buildResult.getId());
		if (temp != null) {
			((BuildResultImpl)buildResult).update(temp);
		}

	}

	/**
	 * Works like refreshBuildResult: reloads by id and updates the given object in place, which
	 * must be a CollectionImpl.
	 */
	public void refreshCollection(Collection collection) throws ConnectionException {
		
		Collection temp = getCollection(collection.getId());
		if (temp != null) {
			((CollectionImpl)collection).update(temp);
		}

	}

	/**
	 * Requests the object's "buildReport" sub-resource as HTML and returns the body stream of
	 * lastResponse only when the status is 200; any other status is logged at debug level and null
	 * is returned.
	 */
	public InputStream getBuildReport(BuildResult buildResult) throws ConnectionException {

		InputStream content = null;
		String url = getUrl(buildResult) + "buildReport";

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Accept", "text/html"));

		lastResponse = performGet(url, headers);
		handleResponseError(lastResponse, url.toString());

		if (getLastStatusCode() == HttpStatus.SC_OK) {
			try {
				content = lastResponse.getEntity().getContent();
			} catch (IOException ioe) {
				throw new ConnectionException(ioe);
			}
		} else {
			logger.debug("GET " + url + " failed.  Status = " + getLastStatus());
		}

		return content;
	}

	/**
	 * Same flow as getBuildReport, for the "buildReportData" sub-resource with a JSON Accept
	 * header.
	 */
	public InputStream getBuildReportData(BuildResult buildResult) throws ConnectionException {

		InputStream content = null;
		String url = getUrl(buildResult) + "buildReportData";

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Accept", "application/json"));

		lastResponse = performGet(url, headers);
		handleResponseError(lastResponse, url.toString());

		if (getLastStatusCode() == HttpStatus.SC_OK) {
			try {
				content = lastResponse.getEntity().getContent();
			} catch (IOException ioe) {
				throw new ConnectionException(ioe);
			}
		} else {
			logger.debug("GET " + url + " failed.  Status = " + getLastStatus());
		}

		return content;
	}

	/**
	 * Reads an attachment body by numeric id; for id 7 the URL is the object URL followed by
	 * "attachment/7/content". A status other than 200 returns null.
	 */
	public InputStream getAttachmentContent(BuildResult buildResult, long id) throws ConnectionException {

		InputStream content = null;
		String url = getUrl(buildResult) + "attachment" + "/" + id + "/"
				+ "content";
		lastResponse = performGet(url);
		handleResponseError(lastResponse, url.toString());

		if (getLastStatusCode() == HttpStatus.SC_OK) {
			try {
				content = lastResponse.getEntity().getContent();
			} catch (IOException ioe) {
				throw new ConnectionException(ioe);
			}
		} else {
			logger.debug("GET " + url + " failed.  Status = " + getLastStatus());
		}

		return content;
	}

	/**
	 * PUTs {"state" : value} to the object URL, with the value written unquoted, so its string
	 * form must itself be valid JSON. Any status other than 200 raises ConnectionException.
	 */
	public void processStateChange(BuildResultImpl buildResult, StateChange change) throws ConnectionException {

		String url = getUrl(buildResult);
		StringEntity entity = null;
		try {
			entity = new StringEntity("{\"state\" : " + change.getValue() + "}", "UTF-8");
		} catch (Exception e) {
			throw new ConnectionException(e);
		}

		lastResponse = performPut(url.toString(), entity);
		handleResponseError(lastResponse, url.toString());

		if (getLastStatusCode() != HttpStatus.SC_OK) {
			throw new ConnectionException(Messages.getMessage(
				"RepositoryClient_BUILD_RESULT_UPDATE_ERROR", 
				buildResult.getId(),
				url, getLastStatus()));
		}

	}

	/**
	 * Same flow as processStateChange, with the key "status".
	 */
	public void processStatusChange(BuildResultImpl buildResult, StatusChange change) throws ConnectionException {

		String url = getUrl(buildResult);
		StringEntity entity = null;
		try {
			entity = new StringEntity("{\"status\" : " + change.getValue() + "}", "UTF-8");
		} catch (Exception e) {
			throw new ConnectionException(e);
		}

		lastResponse = performPut(url.toString(), entity);
		handleResponseError(lastResponse, url.toString());

		if (getLastStatusCode() != HttpStatus.SC_OK) {
			throw new ConnectionException(Messages.getMessage(
				"RepositoryClient_BUILD_RESULT_UPDATE_ERROR",
				buildResult.getId(), 
				url, 
				getLastStatus()));
		}

	}

	/**
	 * DELETE removes the build report; any other action PUTs the whole content as text/html. Here
	 * no status is checked beyond handleResponseError.
	 */
	public void processBuildReportChange(BuildResultImpl buildResult, BuildReportChange change)
			throws ConnectionException {

		String url = getUrl(buildResult) + "buildReport";

		if (change.getAction() == ManagedChange.ChangeAction.DELETE) {
			lastResponse = performDelete(url);
			handleResponseError(lastResponse, url);
		} else {
			HttpEntity entity = createByteArrayEntity(change.getContent());
			ArrayList<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("Content-Type", "text/html"));
			lastResponse = performPut(url, entity, headers);
			handleResponseError(lastResponse, url);
		}

	}

	/**
	 * Same pattern as processBuildReportChange, sent as application/json.
	 */
	public void processBuildReportDataChange(BuildResultImpl buildResult, BuildReportDataChange change)
			throws ConnectionException {

		String url = getUrl(buildResult) + "buildReportData";

		if (change.getAction() == ManagedChange.ChangeAction.DELETE) {
			lastResponse = performDelete(url);
			handleResponseError(lastResponse, url);
		} else {
			HttpEntity entity = createByteArrayEntity(change.getContent());
			ArrayList<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("Content-Type", "application/json"));
			lastResponse = performPut(url, entity, headers);
			handleResponseError(lastResponse, url);
		}

	}

	public void processAttachmentChange(BuildResultImpl buildResult, AttachmentChange change)
			throws ConnectionException {

		String url = getUrl(buildResult) + "attachment";
		String name = change.getName();
		// The name is encoded because it goes into the path or query. URLEncoder turns a space
		// into '+', which a path keeps as is, so a space is written as "%20".
		try {
			if (name != null) {
				name = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
			}
		} catch (Exception e) {
			throw new ConnectionException(e);
		}

		// ADD posts the content to "attachment/<encoded name>" with the change's own content type.
		if (change.getAction() == ManagedChange.ChangeAction.ADD) {
			url += "/" + name;
			HttpEntity entity = createByteArrayEntity(change.getContent());
			ArrayList<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("Content-Type", change.getContentType()));
			lastResponse = performPost(url, entity, headers);
			handleResponseError(lastResponse, url);
		} else if (change.getAction() == ManagedChange.ChangeAction.DELETE) {
			long id = change.getId();
			// A non-negative id picks the attachment by path; otherwise it is deleted by name
			// through the query string, such as "attachment?name=build%20log".
			if (id > -1) {
				url += "/" + id;
			} else {
				url += "?" + "name" + "=" + name;
			}

			lastResponse = performDelete(url);
			handleResponseError(lastResponse, url);
		} else if (change.getAction() == ManagedChange.ChangeAction.MODIFY) {
			long id = change.getId();
			// An id of -1 means the change knows only the name, so it is looked up in the build
			// result's local attachment list; if nothing matches, id stays -1 and goes into the
			// URL as it is.
			if (id == -1) {
				// look up the id of the attachment by its name
				for (Attachment a : buildResult.getAttachments()) {
					if (a.getName().equals(change.getName())) {
						id = a.getId();
						break;
					}
				}
			}

			url += "/" + id + "/" + "content";
			HttpEntity entity = createByteArrayEntity(change.getContent());
			String contentType = change.getContentType();
			ArrayList<Header> headers = new ArrayList<Header>();
			if (contentType != null) { 
				headers.add(new BasicHeader("Content-Type", contentType));
			}
			lastResponse = performPut(url, entity, headers);
			handleResponseError(lastResponse, url);
		}

	}

	public void processPropertyChange(BuildResultImpl buildResult, PropertyChange change) throws ConnectionException {

		String url = getUrl(buildResult) + "property";
		String name = change.getName();

		// With a value, DELETE removes just that name and value pair; with a null or empty value
		// the query carries only the name. Both are URL-encoded, so here a space becomes '+',
		// unlike attachment names.
		if (change.getAction() == ManagedChange.ChangeAction.DELETE) {
			try {
				url += "?" + "name" + "=" + URLEncoder.encode(name, "UTF-8");
				String value = change.getValue();
				if (value != null && value.length() > 0) {
					url += "&" + "value" + "=" + URLEncoder.encode(value, "UTF-8");
				}
			} catch (Exception e) {
				throw new ConnectionException(e);
			}
			lastResponse = performDelete(url);
			handleResponseError(lastResponse, url);
		}else {
			// MODIFY first deletes every value under the name, then falls through to the POST
			// below, so the new values replace the old ones; ADD skips the delete and only posts.
			if (change.getAction() == ManagedChange.ChangeAction.MODIFY) {
				String deleteURL;
				try {
					deleteURL = url + "?" + "name" + "=" + URLEncoder.encode(name, "UTF-8");
					lastResponse = performDelete(deleteURL);
					handleResponseError(lastResponse, deleteURL);
				} catch (Exception e) {
					throw new ConnectionException(e);
				}
				 
			}
			
			StringEntity entity = null;
			String entityString = "";
			try {
				entityString = getJSONPropertyString(change);
				entity = new StringEntity(entityString, "UTF-8");
			} catch (IOException ioe) {
				throw new ConnectionException(ioe);
			}
			lastResponse = performPost(url, entity);
			handleResponseError(lastResponse, url);
		}
	}

	/**
	 * Builds a JSON array of name and value objects. A single value takes precedence over the
	 * value set, and with neither the result is "[]". For name "env" with values {"a","b"} it
	 * yields two objects, in the set's iteration order.
	 */
	private String getJSONPropertyString(PropertyChange change) throws IOException {
		JSONArray jArray = new JSONArray();

		if (change.getValue() != null) {
			JSONObject jObj = new JSONObject();
			jObj.put("name", change.getName());
			jObj.put("value", change.getValue());
			jArray.add(jObj);
		} else {
			Set<String> values = change.getValues();
			if (values != null) {
				for (String value : values) {
					JSONObject jObj = new JSONObject();
					jObj.put("name", change.getName());
					jObj.put("value", value);
					jArray.add(jObj);
				}
			}
		}

		return jArray.serialize();
	}

	/**
	 * Result is the REST API URL, the rest service, "/", the id and a trailing "/", so callers
	 * append a sub-resource such as "buildReport" directly.
	 */
	private String getUrl(ManagedObject managed) {
		return getRestAPIUrl() + managed.getRestService() + "/" + managed.getId() + "/";
	}

	/**
	 * Reads the stream to its end in 8000-byte chunks and keeps all bytes in memory; an empty
	 * stream gives an empty entity. A read error becomes ConnectionException.
	 */
	private ByteArrayEntity createByteArrayEntity(InputStream in) throws ConnectionException {

		ByteArrayEntity entity = null;

		try {
			byte[] buff = new byte[8000];
			int bytesRead = 0;
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			while ((bytesRead = in.read(buff)) != -1) {
				bao.write(buff, 0, bytesRead);
			}
			entity = new ByteArrayEntity(bao.toByteArray());

		} catch (IOException ioe) {
			throw new ConnectionException(ioe);
		}

		return entity;
	}

	/**
	 * PUTs the ownership JSON to the object URL; any status other than 200 raises
	 * ConnectionException.
	 */
	public void processOwnershipChange(ManagedObject managed, OwnershipChange change) throws ConnectionException {
		String url = getUrl(managed);
		StringEntity entity = null;
		try {
			entity = new StringEntity(change.toJSON(), "UTF-8"); 
		} catch (Exception e) {
			throw new ConnectionException(e);
		}

		lastResponse = performPut(url.toString(), entity);
		handleResponseError(lastResponse, url.toString());

		if (getLastStatusCode() != HttpStatus.SC_OK) {
			throw new ConnectionException(Messages.getMessage(
				"RepositoryClient_BUILD_RESULT_UPDATE_ERROR",
				managed.getId(), 
				url, 
				getLastStatus()));
		}

	}

	/**
	 * DELETE sends one delete per logical file, by its file name within the collection; other
	 * actions save the whole list in a single call.
	 */
	public void processLogicalFileChange(CollectionImpl collection, LogicalFileChange change)
			throws ConnectionException {
		if (change.getAction() == ManagedChange.ChangeAction.DELETE) {
			for (LogicalFile logicalFile : change.getLogicalFiles()) {
				deleteLogicalFile(collection.getName(), logicalFile.getFile());
			}
		} else {
			saveLogicalFiles(collection.getName(), change.getLogicalFiles());
		}
	}
}
