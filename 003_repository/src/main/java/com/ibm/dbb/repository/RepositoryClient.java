package com.ibm.dbb.repository;

import com.ibm.dbb.build.BuildProperties;
import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.report.BuildReportFactory;
import com.ibm.dbb.build.report.records.BuildResultRecord;
import com.ibm.dbb.dependency.ImpactFile;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.repository.internal.PasswordUtil;
import com.ibm.dbb.repository.internal.RepositoryConstants;
import com.ibm.dbb.repository.internal.RepositoryUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

/**
 * This class provides access to the DBB repository service, such as creating
 * data collections and saving and retrieving dependency data.
 *
 * <h2>When to use this API</h2>
 * Use this API when you need to create or use a DBB dependency data collection.
 */
public class RepositoryClient implements RepositoryConstants, IRepositoryClient {

	protected String baseUrl;
	protected String userId;
	protected String password;
	protected File passwordFile;
	protected String[] sslProtocols = null;

	protected String decryptedPassword;
	protected String authentication = "BASIC";
	protected boolean forceSSLTrusted;
	protected CloseableHttpResponse lastResponse;
	protected int errorStatusCode = 500;
	// the client of the latest request, closed with its connection when the next one is made
	protected CloseableHttpClient httpClient;
	// shared by the clients of all requests, so the requests go with the session of the form login
	protected CookieStore cookieStore = new BasicCookieStore();

	public RepositoryClient() {}

	@Override
	public void saveLogicalFile(String collectionName, LogicalFile lfile) throws ConnectionException {

		String url = getLogicalFileRestUrl(collectionName, null, null);

		// POST the data / save the logical file to target the url
		StringEntity entity = null;
		try {
			String json = RepositoryUtil.serializeLogicalFiletoJSON(lfile);

			entity = new StringEntity(json, "UTF-8");
		} catch(Exception e) {
			throw new ConnectionException(e);
		}
		lastResponse = performPost(url, entity);
		handleResponseError(lastResponse, url);
	}

	@Override
	public void saveLogicalFiles(String collectionName, List<LogicalFile> lfiles) throws ConnectionException {

		String url = getLogicalFileRestUrl(collectionName, null, null);

		// POST the data / save the logical files to target the url
		StringEntity entity = null;
		try {
			String json = RepositoryUtil.serializeLogicalFilestoJSON(lfiles);

			entity = new StringEntity(json, "UTF-8");
		} catch(Exception e) {
			throw new ConnectionException(e);
		}
		lastResponse = performPost(url, entity);
		handleResponseError(lastResponse, url);
	}

	@Override
	public LogicalFile getLogicalFile(String collectionName, String file) throws ConnectionException {
		// Create the url to search the logical file
		String url = getLogicalFileRestUrl(collectionName, RepositoryUtil.getLogicalName(file), file);

		lastResponse = performGet(url);

		handleResponseError(lastResponse, url);

		String jsonString = null;

		LogicalFile lfile = null;
		if (getLastStatusCode() == 200) {
			try {
				jsonString = convertInputStreamToString(lastResponse.getEntity().getContent(), "UTF-8");
				List<LogicalFile> lfiles = RepositoryUtil.parseLogicalFilesFromJSON(jsonString);
				if (lfiles.size() > 0) {
					lfile = lfiles.get(0);
				}
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return lfile;
	}

	@Override
	public List<LogicalFile> getAllLogicalFiles(String collectionName, String logicalName) throws ConnectionException {
		String url = getLogicalFileRestUrl(collectionName, logicalName, null);

		lastResponse = performGet(url);

		handleResponseError(lastResponse, url);

		String jsonString = null;

		List<LogicalFile> lfiles = null;
		if (getLastStatusCode() == 200) {
			try {
				jsonString = convertInputStreamToString(lastResponse.getEntity().getContent(), "UTF-8");
				lfiles = RepositoryUtil.parseLogicalFilesFromJSON(jsonString);
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return lfiles != null ? lfiles : new ArrayList<LogicalFile>();
	}

	@Override
	public List<ImpactFile> getAllImpactedFiles(List<String> collections, List<LogicalDependency> lds) throws ConnectionException {
		// Create the url
		String url = getImpactedFilesQueryRestUrl(collections, lds);

		lastResponse = performGet(url);

		handleResponseError(lastResponse, url);

		String jsonString = null;

		List<ImpactFile> impactedfiles = null;
		if (getLastStatusCode() == 200) {
			try {
				jsonString = convertInputStreamToString(lastResponse.getEntity().getContent(), "UTF-8");
				impactedfiles = RepositoryUtil.parseImpactedFilesFromJSON(jsonString);
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return impactedfiles != null ? impactedfiles : new ArrayList<ImpactFile>();
	}

	@Override
	public List<LogicalFile> getAllLogicalFiles(String collectionName, LogicalDependency logicalDependency) throws ConnectionException {
		// Create the url
		String url = getLogicalFileDependencyQueryRestUrl(collectionName,logicalDependency);

		lastResponse = performGet(url);

		handleResponseError(lastResponse, url);

		String jsonString = null;
		List<LogicalFile> lfiles = null;
		if (getLastStatusCode() == 200) {
			try {
				jsonString = convertInputStreamToString(lastResponse.getEntity().getContent(), "UTF-8");
				lfiles = RepositoryUtil.parseLogicalFilesFromJSON(jsonString);
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return lfiles != null ? lfiles : new ArrayList<LogicalFile>();
	}

	@Override
	public void deleteLogicalFile(String collectionName, String file) throws ConnectionException {
		String url = getLogicalFileRestUrl(collectionName, RepositoryUtil.getLogicalName(file), file);

		lastResponse = performDelete(url);

		handleResponseError(lastResponse, url);
	}

	/*
	 * Delete an existing collection
	 */
	@Override
	public void deleteCollection(String collectionName) throws ConnectionException {

		// Create the url using the collection name
		StringBuffer buffer = new StringBuffer();
		try {
			buffer.append(getRestAPIUrl() + "collection" + "/" + URLEncoder.encode(collectionName, "UTF-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException uee) {
			throw new ConnectionException(uee);
		}

		// DELETE the collection that targets this url
		lastResponse = performDelete(buffer.toString());

		handleResponseError(lastResponse, buffer.toString());

	}

	@Override
	public void deleteCollection(Collection collection) throws ConnectionException {
		deleteCollection(collection.getId());
	}

	/*
	 * Delete an existing collection
	 */
	@Override
	public void deleteCollection(long id) throws ConnectionException {
		// Create the url for this call
		String url = getRestAPIUrl() + "collection" + "/" + id;

		// DELETE the collection that targets this url
		lastResponse = performDelete(url);

		handleResponseError(lastResponse, url);

	}

	@Override
	public Collection copyCollection(Collection collection, String newName) throws ConnectionException {
		return copyCollection(collection.getId(), newName);
	}

	/*
	 * Copy a collection with the given collection name
	 */
	@Override
	public Collection copyCollection(String collectionName, String newName) throws ConnectionException {
		String url = null;
		try {
			url = getRestAPIUrl() + "collection" + "/" + URLEncoder.encode(newName, "UTF-8").replace("+", "%20") + "?source=" + URLEncoder.encode(collectionName, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			throw new ConnectionException(uee);
		}

		// POST to target this url
		lastResponse = performPost(url, null);

		handleResponseError(lastResponse, url);

		if (getLastStatusCode() != 201) {
			throw new ConnectionException(Messages.getMessage("RepositoryClient_COLLECTION_COPY_ERROR", collectionName, newName, url, getLastStatus()));
		}
		Collection collection = getCollectionByName(newName);
		return collection;
	}

	@Override
	public Collection copyCollection(long id, String newName) throws ConnectionException {
		String url = null;
		try {
			url = getRestAPIUrl() + "collection" + "/" + URLEncoder.encode(newName, "UTF-8").replace("+", "%20") + "?source=" + id;
		} catch (UnsupportedEncodingException uee) {
			throw new ConnectionException(uee);
		}

		// POST to target this url
		lastResponse = performPost(url, null);

		handleResponseError(lastResponse, url);

		if (getLastStatusCode() != 201) {
			throw new ConnectionException(Messages.getMessage("RepositoryClient_COLLECTION_COPY_ERROR", Long.valueOf(id), newName, url, getLastStatus()));
		}
		Collection collection = getCollectionByName(newName);
		return collection;
	}

	/*
	 * Create a new collection with the given collection name
	 */
	@Override
	public String createCollection(String collectionName) throws ConnectionException {
		return "" + createCollection(collectionName, null, null, -1).getId();
	}

	/*
	 * Creates a new collection via the repository URL /collection
	 */
	@Override
	public Collection createCollection(String name, String owner, String team, int permission) throws ConnectionException {

		// Create the url for the collection resource
		String url = getRestAPIUrl() + "collection";

		// Build the collection description
		StringEntity entity = null;
		try {
			JSONObject jObj = new JSONObject();
			if ( name != null && name.length() > 0){
				jObj.put("name", name);
			}
			if ( owner != null && owner.length() > 0){
				jObj.put("owner", owner);
			}
			if ( team != null && team.length() > 0){
				jObj.put("team", team);
			}
			if ( permission != -1){
				jObj.put("permission", Integer.toOctalString(permission));
			}

			entity = new StringEntity(jObj.serialize(), "UTF-8");

		} catch(Exception e) {
			throw new ConnectionException(e);
		}

		// POST the data / save the collection to the url
		lastResponse = performPost(url, entity);

		handleResponseError(lastResponse, url);

		if (getLastStatusCode() != 201) {
			throw new ConnectionException(Messages.getMessage("RepositoryClient_COLLECTION_CREATION_ERROR", name, url, getLastStatus()));
		}
		Header location = lastResponse.getFirstHeader("Location");
		String newUrl = location == null ? null : location.getValue();
		Collection collection = newUrl == null ? getCollectionByName(name) : getCollection(newUrl);
		if (getLastStatusCode() != 200) {
			throw new ConnectionException(Messages.getMessage("RepositoryClient_COLLECTION_RETRIEVAL_ERROR", name, newUrl, getLastStatus()));
		}

		return collection;
	}

	@Override
	public boolean collectionExists(String collectionName) throws ConnectionException {

		// Create the url using the collection name
		StringBuffer buffer = new StringBuffer();
		try {
			buffer.append(getRestAPIUrl() + "collection" + "/" + URLEncoder.encode(collectionName, "UTF-8").replace("+", "%20"));
			buffer.append("/minimal");
		} catch (UnsupportedEncodingException uee) {
			throw new ConnectionException(uee);
		}

		// GET to target this url
		lastResponse = performGet(buffer.toString());

		StatusLine statusLine = lastResponse.getStatusLine();
		return (statusLine.getStatusCode() == 200);
	}

	/**
	 * Returns a http client to use in http requests to the repository service. This method can be
	 * overridden in sub-classes to provide additional function needed in the higher-level clients.
	 *
	 * @return A httpClient that can be used to talk to the repository server
	 * @throws ConnectionException Access error to the repository
	 */
	protected CloseableHttpClient getHttpClient() throws ConnectionException {
		try {
			if (httpClient != null) {
				httpClient.close();
			}
			HttpClientBuilder clientBuilder = HttpClients.custom().useSystemProperties(); // we will use system properties for proxy
			clientBuilder.setDefaultCookieStore(cookieStore);
			SSLContextBuilder builder = new SSLContextBuilder();

			if (forceSSLTrusted){
				builder.loadTrustMaterial(null, new TrustStrategy(){
					public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						return true;
					}
				});
			}

			String[] protocols = getSslProtocols();

			// host names are only left unchecked when all certificates are trusted
			HostnameVerifier hostnameVerifier = forceSSLTrusted ? new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			} : SSLConnectionSocketFactory.getDefaultHostnameVerifier();

			SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(
					builder.build(),
					protocols,
					null,
					hostnameVerifier);
			clientBuilder.setSSLSocketFactory(sslConnectionSocketFactory);

			if (authentication.toUpperCase().equals("BASIC")) {
				CredentialsProvider credentialProvider = new BasicCredentialsProvider();
				credentialProvider.setCredentials(AuthScope.ANY,
						new UsernamePasswordCredentials(this.getUserId(), this.getActualPassword()));
				clientBuilder.setDefaultCredentialsProvider(credentialProvider);
			}

			httpClient = clientBuilder.build();

		} catch (Exception e) {
			throw new ConnectionException(e);
		}

		return httpClient;
	}

	/**
	 * Throws an exception based on the status code rather than the response string.
	 *
	 * @param response
	 * @param url
	 * @throws ConnectionException
	 */
	protected void handleResponseError(HttpResponse response, String url) throws ConnectionException{
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();

		if (errorStatusCode > -1 && statusCode >= errorStatusCode) {
			StringBuffer message = new StringBuffer(Messages.getMessage("RepositoryClient_RESPONSE_ERROR", url, statusCode, errorStatusCode));
			try {
				String body = convertInputStreamToString(lastResponse.getEntity().getContent(), "UTF-8");
				message.append("\n" + body);
			} catch(IOException ioe) {
				message.append("\n" + ioe.getMessage());
			}
			throw new ConnectionException(message.toString(),statusCode);
		}
	}

	/**
	 * Performs form based authentication against the repository server before a request.
	 *
	 * @throws ConnectionException
	 */
	protected void performFormAuthentication() throws ConnectionException{

		String url = getUrl();
		if (!url.endsWith("/")) {
			url = url + "/";
		}

		try {
			// transition in the security constraint announcing we are going to start form authentication
			HttpResponse loginResponse = performLoginPost(url + "authenticated/identity", null );

			int rc = loginResponse.getStatusLine().getStatusCode();

			if ( rc >= 400 )
			{
				throw new ConnectionException(rc + ": " + loginResponse.getStatusLine().getReasonPhrase());
			}

			// do the form authentication
			List<NameValuePair> postParameters = new ArrayList<>();
			postParameters.add(new BasicNameValuePair("j_username", getUserId()));
			postParameters.add(new BasicNameValuePair("j_password", getActualPassword()));
			loginResponse = performLoginPost(url + "authenticated/j_security_check", new UrlEncodedFormEntity(postParameters));

			rc = loginResponse.getStatusLine().getStatusCode();
			if ( rc >= 400 )
			{
				throw new ConnectionException(rc + ": " + loginResponse.getStatusLine().getReasonPhrase());
			}
		} catch(Exception e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Perform REST API Post to the login URL
	 *
	 * @param loginUri url
	 * @param entity
	 * @throws ConnectionException
	 */
	protected HttpResponse performLoginPost(String loginUri, StringEntity entity) throws ConnectionException {

		HttpPost request = new HttpPost(loginUri);

		if (entity != null) {
			request.setEntity(entity);
		}
		try {
			return getHttpClient().execute(request);
		} catch(Exception e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Perform REST API Post
	 * @throws ConnectionException
	 */
	protected CloseableHttpResponse performPost(String urlString, HttpEntity entity) throws ConnectionException{
		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader("Content-Type", "application/json")); //$NON-NLS-1$ //$NON-NLS-2$
		return performPost(urlString, entity, headers);
	}


	/**
	 * Perform REST API Post
	 * @throws ConnectionException
	 */
	protected CloseableHttpResponse performPost(String urlString, HttpEntity entity, List<Header> headers) throws ConnectionException{

		if (authentication.equals("FORM")) {
			performFormAuthentication();
		}

		try {

			HttpPost request = new HttpPost(urlString);
			if (headers != null) {
				for (Header header : headers) {
					request.addHeader(header);
				}
			}

			if (request.getFirstHeader("Host") == null) {
				request.addHeader(getHostHeader(request.getURI()));
			}

			if (entity != null) {
				request.setEntity(entity);
			}

			return getHttpClient().execute(request);
		} catch(Exception e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Perform REST API put
	 * @throws ConnectionException
	 */
	protected CloseableHttpResponse performPut(String urlString, HttpEntity entity) throws ConnectionException
	{
		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader("Content-Type", "application/json"));  //$NON-NLS-1$ //$NON-NLS-2$
		return performPut(urlString, entity, headers);
	}


	/**
	 * Perform REST API put
	 * @throws ConnectionException
	 */
	protected CloseableHttpResponse performPut(String urlString, HttpEntity entity, List<Header> headers) throws ConnectionException
	{
		if (authentication.equals("FORM")) {
			performFormAuthentication();
		}

		try {
			HttpPut request = new HttpPut(urlString);
			if (headers != null) {
				for (Header header : headers) {
					request.addHeader(header);
				}
			}

			if (request.getFirstHeader("Host") == null) {
				request.addHeader(getHostHeader(request.getURI()));
			}

			if (entity != null) {
				request.setEntity(entity);
			}

			return getHttpClient().execute(request);
		} catch(Exception e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Perform a REST API GET
	 * @throws ConnectionException
	 */
	protected CloseableHttpResponse performGet(String urlString) throws ConnectionException
	{
		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader("Accept", "application/json")); // $NON-NLS-2$
		return performGet(urlString, headers);
	}


	/**
	 * Perform a REST API GET
	 * @throws ConnectionException
	 */
	protected CloseableHttpResponse performGet(String urlString, List<Header> headers)  throws ConnectionException{

		if (authentication.equals("FORM")) {
			performFormAuthentication();
		}

		HttpGet request = new HttpGet(urlString);
		if (headers != null) {
			for (Header header : headers) {
				request.addHeader(header);
			}
		}

		try {
			return getHttpClient().execute(request);
		} catch(Exception e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Perform a REST API DELETE
	 * @throws ConnectionException
	 */
	protected CloseableHttpResponse performDelete(String urlString) throws ConnectionException {
		return performDelete(urlString, new ArrayList<Header>());
	}

	/**
	 * Perform a REST API DELETE
	 * @throws ConnectionException
	 */
	protected CloseableHttpResponse performDelete(String urlString, List<Header> headers) throws ConnectionException {
		if (authentication.equals("FORM")) {
			performFormAuthentication();
		}

		HttpDelete request = new HttpDelete(urlString);
		if (headers != null) {
			for (Header header : headers) {
				request.addHeader(header);
			}
		}

		try {
			return getHttpClient().execute(request);
		} catch(Exception e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Wraps the given <code>java.io.InputStream</code> in a
	 * <code>java.io.BufferedInputStream</code> and reads the stream in as a bytes,
	 * then converts it to a string based on the encoding.
	 *
	 * @param is - the input stream to read data from
	 * @param encoding - the encoding for the resulting String
	 * @return String - the string representation of the input stream data, based on encoding
	 * @throws IOException
	 */
	protected String convertInputStreamToString(InputStream is, String encoding) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// Read each of the bytes from the stream
		for (int result = bis.read(); result != -1; result = bis.read()) {
			os.write((byte) result);
		}
		// return a string with the specified encoding
		return os.toString(encoding);
	}

	/**
	 * Gets the URL to use to search a logical file from a repository
	 * @param collection
	 * @param lname example : ADDRS.cob
	 * @param file
	 * @return URL to use for the the corresponding REST API.
	 */
	protected String getLogicalFileRestUrl(String collection, String lname, String file) throws ConnectionException{

		// fail if we don't have a collection name
		if (collection == null || collection.length() == 0) {
			throw new ConnectionException(Messages.getMessage("INVALID_NULL_PARAMETER", "collection"));
		}

		StringBuffer buffer = new StringBuffer();

		try {
			buffer.append(getRestAPIUrl() + "logicalFile" + "?" + "collection" + "=");
			buffer.append(URLEncoder.encode(collection, "UTF-8"));
			if (lname != null && lname.length() > 0) {
				buffer.append("&lname=" + URLEncoder.encode(lname, "UTF-8"));
			}
			if (file != null && file.length() > 0) {
				buffer.append("&file=" + URLEncoder.encode(file, "UTF-8"));
			}
		} catch(Exception e){
			throw new ConnectionException(e);
		}

		return buffer.toString();

	}

	/**
	 * Returns the base repository REST API url for services.
	 * @return Base REST API URL
	 */
	protected String getRestAPIUrl(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(getUrl());
		if(!getUrl().endsWith("/")){
			buffer.append("/");
		}
		buffer.append("rest/");
		return buffer.toString();
	}

	/**
	 * Returns the password to use. The value is taken from the password that was set
	 * explicitly or via the user properties, or else decrypted from the password file.
	 *
	 * @return The actual (unencrypted) password to use
	 * @throws IOException Error processing the decryption of a password file
	 */
	protected String getActualPassword() throws IOException{
		if (this.decryptedPassword != null) {
			return this.decryptedPassword;
		} else {
			if (getPassword() != null) {
				decryptedPassword = getPassword();
			} else if (getPasswordFile() != null) {
				PasswordUtil util = new PasswordUtil();
				decryptedPassword = util.decryptPassword(getPasswordFile());
			}
		}
		return decryptedPassword;
	}

	/**
	 * Gets the URL to search the files impacted by logical dependencies
	 *
	 * @param collections
	 * @param lds
	 * @return URL to use for the the corresponding REST API.
	 */
	protected String getImpactedFilesQueryRestUrl(List<String> collections, List<LogicalDependency> lds) throws ConnectionException{

		// fail if we don't have a collection name
		if (collections == null || collections.isEmpty()) {
			throw new ConnectionException(Messages.getMessage("INVALID_NULL_PARAMETER", "collections"));
		}

		StringBuffer buffer = new StringBuffer();

		try {
			buffer.append(getRestAPIUrl() + "logicalFile" + "/" + "impactedFiles" + "?");

			boolean isfirst = true ;
			for (String collection : collections) {
				if (isfirst == false)
					buffer.append("&");
				buffer.append("collection=" + URLEncoder.encode(collection, "UTF-8"));
				isfirst = false ;
			}
			for (LogicalDependency ld : lds) {
				if (ld.getLname() != null && ld.getLname().length() > 0) {
					buffer.append("&ld.lname=" + URLEncoder.encode(ld.getLname(), "UTF-8"));
				}
				if (ld.getLibrary() != null && ld.getLibrary().length() > 0) {
					buffer.append("&ld.library=" + URLEncoder.encode(ld.getLibrary(), "UTF-8"));
				}
				if (ld.getCategory() != null && ld.getCategory().length() > 0) {
					buffer.append("&ld.category=" + URLEncoder.encode(ld.getCategory(), "UTF-8"));
				}
			}
		} catch(Exception e){
			throw new ConnectionException(e);
		}

		return buffer.toString();

	}

	/**
	 * Gets the URL to search a file from a logical dependency
	 *
	 * @param collection
	 * @param ld
	 * @return URL to use for the the corresponding REST API.
	 */
	protected String getLogicalFileDependencyQueryRestUrl(String collection, LogicalDependency ld) throws ConnectionException{

		// fail if we don't have a collection name
		if (collection == null || collection.length() == 0) {
			throw new ConnectionException(Messages.getMessage("INVALID_NULL_PARAMETER", "collection"));
		}

		StringBuffer buffer = new StringBuffer();

		try {
			buffer.append(getRestAPIUrl() + "logicalFile" + "?" + "collection" + "=");
			buffer.append(URLEncoder.encode(collection, "UTF-8"));
			if(ld != null) {
				if (ld.getLname() != null && ld.getLname().length() > 0) {
					buffer.append("&ld.lname=" + URLEncoder.encode(ld.getLname(), "UTF-8"));
				}
				if (ld.getLibrary() != null && ld.getLibrary().length() > 0) {
					buffer.append("&ld.library=" + URLEncoder.encode(ld.getLibrary(), "UTF-8"));
				}
				if (ld.getCategory() != null && ld.getCategory().length() > 0) {
					buffer.append("&ld.category=" + URLEncoder.encode(ld.getCategory(), "UTF-8"));
				}
			}
		} catch(Exception e){
			throw new ConnectionException(e);
		}

		return buffer.toString();

	}

	/**
	 * Gets the URL to search build results from a repository
	 *
	 * @param queryParms
	 * @return URL to use for the the corresponding REST API.
	 */
	protected String getBuildResultQueryRestUrl(Map<String, String> queryParms) throws ConnectionException{

		StringBuffer buffer = new StringBuffer();

		try {
			buffer.append(getRestAPIUrl() + "buildResult" + "?");
			for (Iterator<Map.Entry<String, String>> it = queryParms.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, String> entry = it.next();
				if (entry.getKey() !=null && entry.getValue() != null) {
					buffer.append(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
				if (it.hasNext()) {
					buffer.append("&");
				}
			}
		} catch(Exception e){
			throw new ConnectionException(e);
		}

		return buffer.toString();

	}

	/**
	 * Converts the url into its "host:port" value as necessary
	 *
	 * @param uri
	 * @return Host header
	 * @throws Exception
	 */
	protected Header getHostHeader(URI uri) throws Exception {
		String host = uri.getHost();
		int port = uri.getPort();
		if(port > -1){
			host = host + ":" + port;
		}
		return new BasicHeader("Host", host);
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getLastStatus()
	 */
	@Override
	public String getLastStatus() {
		String lastStatus = "";
		if(lastResponse != null) {
			lastStatus = lastResponse.getStatusLine()
					.toString();
		}
		return lastStatus;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getLastStatusCode()
	 */
	@Override
	public int getLastStatusCode() {
		int lastStatusCode = 0;
		if(lastResponse != null) {
			lastStatusCode = lastResponse.getStatusLine()
			.getStatusCode();
		}
		return lastStatusCode;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#createBuildResult(java.lang.String, java.lang.String)
	 */
	@Override
	public BuildResult createBuildResult(String group, String label) throws ConnectionException {
		// REST API URL is used when posting a BuildResult
		StringBuffer url = new StringBuffer(getRestAPIUrl() + "buildResult");

		// POST the data / save the build result to the url
		StringEntity entity = null;
		try {

			JSONObject jObj = new JSONObject();
			jObj.put("group", group);
			jObj.put("label", label);
			entity = new StringEntity(jObj.serialize(), "UTF-8");

		} catch (Exception e) {
			throw new ConnectionException(e);
		}

		lastResponse = performPost(url.toString(), entity);

		handleResponseError(lastResponse, url.toString());

		if (getLastStatusCode() != 201) {
			throw new ConnectionException(Messages.getMessage(
					"RepositoryClient_BUILD_RESULT_CREATION_ERROR",
					group + ":" + label, url, getLastStatus()));
		}

		// Get the resulting BuildResult from the server
		BuildResult br = getBuildResult(group, label);

		// Add a record to the DBB Build Report
		BuildResultRecord buildResultRecord = new BuildResultRecord();
		buildResultRecord.setGroup(group);
		buildResultRecord.setLabel(label);
		if (br != null) {
			buildResultRecord.setUrl(br.getUrl());
		}
		BuildReportFactory.getBuildReport().addRecord(buildResultRecord);

		return br;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getLastBuildResult(java.lang.String, int, int)
	 */
	@Override
	public BuildResult getLastBuildResult(String group, int state,
			int status) throws ConnectionException {
		Map<String, String> queryParms = new HashMap<String, String>();
		queryParms.put("group", group);
		queryParms.put("state", Integer.toString(state));
		queryParms.put("status", Integer.toString(status));
		queryParms.put("orderBy", "lastUpdated");
		queryParms.put("order", "desc");
		List<BuildResult> results = getAllBuildResults(queryParms);
		if (results.size() > 0) {
			return results.get(0);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getAllBuildResults(java.util.Map)
	 */
	@Override
	public List<BuildResult> getAllBuildResults(Map<String, String> queryParms) throws ConnectionException {
		String url = getBuildResultQueryRestUrl(queryParms);

		lastResponse = performGet(url);

		handleResponseError(lastResponse, url.toString());

		String jsonString = null;
		List<BuildResult> buildResults = new ArrayList<BuildResult>();

		if (getLastStatusCode() == 200) {
			try {
				jsonString = convertInputStreamToString(lastResponse.getEntity()
						.getContent(), "UTF-8");
				buildResults.addAll(RepositoryUtil.parseBuildResultsFromJSON(jsonString, this));
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return buildResults;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getAllCollections()
	 */
	@Override
	public List<Collection> getAllCollections() throws ConnectionException {
		String url = getRestAPIUrl()+"collection";

		lastResponse = performGet(url);

		handleResponseError(lastResponse, url.toString());

		String jsonString = null;
		List<Collection> collections = new ArrayList<Collection>();

		if (getLastStatusCode() == 200) {
			try {
				jsonString = convertInputStreamToString(lastResponse.getEntity()
						.getContent(), "UTF-8");
				collections.addAll(RepositoryUtil.parseCollectionsFromJSON(jsonString, this));
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return collections;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getBuildResult(long)
	 */
	@Override
	public BuildResult getBuildResult(long id) throws ConnectionException {
		return getBuildResult(getRestAPIUrl() + "buildResult" + "/" + id);
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getCollection(long)
	 */
	@Override
	public Collection getCollection(long id) throws ConnectionException {
		return getCollection(getRestAPIUrl() + "collection" + "/" + id + "/" + "minimal");
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getCollectionByName(java.lang.String)
	 */
	@Override
	public Collection getCollectionByName(String name) throws ConnectionException {
		try {
			return getCollection(getRestAPIUrl() + "collection" + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "/" + "minimal");
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getBuildResult(java.lang.String, java.lang.String)
	 */
	@Override
	public BuildResult getBuildResult(String group, String label) throws ConnectionException {
		StringBuffer url = new StringBuffer(getRestAPIUrl());
		try {
			url.append("buildResult?group=");
			url.append(URLEncoder.encode(group, "UTF-8"));
			url.append("&label=");
			url.append(URLEncoder.encode(label, "UTF-8"));
		} catch (Exception e) {
			throw new ConnectionException(e);
		}

		return getBuildResult(url.toString());
	}

	protected BuildResult getBuildResult(String url) throws ConnectionException {

		lastResponse = performGet(url);

		handleResponseError(lastResponse, url.toString());

		String jsonString = null;
		BuildResult buildResult = null;

		if (getLastStatusCode() == 200) {
			try {
				jsonString = convertInputStreamToString(lastResponse.getEntity()
						.getContent(), "UTF-8");
				buildResult = RepositoryUtil.parseBuildResultFromJSON(jsonString, this);
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return buildResult;
	}

	protected Collection getCollection(String url) throws ConnectionException {

		lastResponse = performGet(url);

		handleResponseError(lastResponse, url.toString());

		String jsonString = null;
		Collection collection = null;

		if (getLastStatusCode() == 200) {
			try {
				jsonString = convertInputStreamToString(lastResponse.getEntity()
						.getContent(), "UTF-8");
				collection = RepositoryUtil.parseCollectionFromJSON(jsonString, this);
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return collection;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#listBuildResultGroups()
	 */
	@Override
	public List<String> listBuildResultGroups() throws ConnectionException{
		ArrayList<String> groups = new ArrayList<String>();
		String url = getRestAPIUrl() + "buildResult" + "/"
				+ "groups";

		lastResponse = performGet(url);

		handleResponseError(lastResponse, url.toString());

		String jsonString = null;

		if (getLastStatusCode() == 200) {
			try {
				jsonString = convertInputStreamToString(lastResponse.getEntity()
						.getContent(), "UTF-8");
				JSONArray jArray = JSONArray.parse(jsonString);
				if (jArray != null) {
					for (int i = 0; i < jArray.size(); i++)
					{
						groups.add((String)jArray.get(i));
					}
				}
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return groups;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#listBuildResultLabels(java.lang.String)
	 */
	@Override
	public List<String> listBuildResultLabels(String group) throws ConnectionException{
		ArrayList<String> labels = new ArrayList<String>();
		StringBuffer url = new StringBuffer(getRestAPIUrl());
		try {
			url.append("buildResult/labels?group=" + URLEncoder.encode(group,"UTF-8"));
		} catch (Exception e) {
			throw new ConnectionException(e);
		}

		lastResponse = performGet(url.toString());

		handleResponseError(lastResponse, url.toString());

		String jsonString = null;

		if (getLastStatusCode() == 200) {
			try {
				jsonString = convertInputStreamToString(lastResponse.getEntity()
						.getContent(), "UTF-8");
				JSONArray jArray = JSONArray.parse(jsonString);
				if (jArray != null) {
					for (int i = 0; i < jArray.size(); i++)
					{
						labels.add((String)jArray.get(i));
					}
				}
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return labels;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#deleteBuildResults(java.lang.String)
	 */
	@Override
	public void deleteBuildResults(String group) throws ConnectionException {
		StringBuffer url = new StringBuffer(getRestAPIUrl());
		try {
			url.append("buildResult?group=");
			url.append(URLEncoder.encode(group,"UTF-8"));
		} catch (Exception e) {
			throw new ConnectionException(e);
		}

		lastResponse = performGet(url.toString());

		handleResponseError(lastResponse, url.toString());

		List<Long> ids = null;
		if (getLastStatusCode() == 200) {
			try {
				String jsonString = convertInputStreamToString(lastResponse.getEntity()
						.getContent(), "UTF-8");
				ids = RepositoryUtil.parseBuildResultIdsFromJSON(jsonString);
			} catch(IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}

		if (ids != null) {
			for (Long id : ids) {
				deleteBuildResult(id.longValue());
			}
		}
	}

	/**
	 * Delete an existing build result
	 */
	@Override
	public void deleteBuildResult(long id) throws ConnectionException {
		// Create the url for this call
		String url = getRestAPIUrl() + "buildResult" + "/" + id;

		// DELETE the build result that targets this url
		lastResponse = performDelete(url);

		handleResponseError(lastResponse, url);
	}

	/**
	 * Deletes the given build result
	 * @param buildResult the build result to delete
	 */
	@Override
	public void deleteBuildResult(BuildResult buildResult) throws ConnectionException {
		deleteBuildResult(buildResult.getId());
	}

	/**
	 * Sets the SSL protocols from a comma separated list.
	 *
	 * @param protocols
	 */
	@Override
	public void setSslProtocol(String protocols) {
		sslProtocols = protocols != null && !protocols.trim().isEmpty() ? protocols.split(",") : null;
	}

	/**
	 * Sets the SSL protocols.
	 *
	 * @param protocols
	 */
	@Override
	public void setSslProtocol(String[] protocols) {
		sslProtocols = protocols;
	}

	/**
	 * Returns the SSL protocols, falling back to the build properties or the defaults.
	 *
	 * @return protocols that were setup
	 */
	@Override
	public String[] getSslProtocols() {
		if (sslProtocols == null) {
			String protocols = BuildProperties.getProperty("dbb.RepositoryClient.sslProtocols");
			sslProtocols = protocols == null ? DEFAULT_SSL_PROTOCOLS : protocols.split(",");
		}
		return sslProtocols;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#setUrl(java.lang.String)
	 */
	@Override
	public void setUrl(String url) {
		baseUrl = url;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#setUserId(java.lang.String)
	 */
	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getUrl()
	 */
	@Override
	public String getUrl() {
		if (baseUrl == null) {
			baseUrl = BuildProperties.getProperty("dbb.RepositoryClient.url");
		}
		return baseUrl;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#setPassword(java.lang.String)
	 */
	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#setPasswordFile(java.io.File)
	 */
	@Override
	public void setPasswordFile(File passwordFile) {
		this.passwordFile = passwordFile;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#setAuthentication(java.lang.String)
	 */
	@Override
	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#setForceSSLTrusted(boolean)
	 */
	@Override
	public void setForceSSLTrusted(boolean forceSSLTrusted) {
		this.forceSSLTrusted = forceSSLTrusted;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#setErrorStatusCode(int)
	 */
	@Override
	public void setErrorStatusCode(int errorStatusCode) {
		this.errorStatusCode = errorStatusCode;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#url(java.lang.String)
	 */
	@Override
	public IRepositoryClient url(String url) {
		setUrl(url);
		return this;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#userId(java.lang.String)
	 */
	@Override
	public IRepositoryClient userId(String userId) {
		setUserId(userId);
		return this;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#password(java.lang.String)
	 */
	@Override
	public IRepositoryClient password(String password) {
		setPassword(password);
		return this;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#errorStatusCode(int)
	 */
	@Override
	public IRepositoryClient errorStatusCode(int errorStatusCode) {
		setErrorStatusCode(errorStatusCode);
		return this;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#passwordFile(java.io.File)
	 */
	@Override
	public IRepositoryClient passwordFile(File passwordFile) {
		setPasswordFile(passwordFile);
		return this;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#authentication(java.lang.String)
	 */
	@Override
	public IRepositoryClient authentication(String authentication) {
		setAuthentication(authentication);
		return this;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#forceSSLTrusted(boolean)
	 */
	@Override
	public IRepositoryClient forceSSLTrusted(boolean forceSSLTrusted) {
		setForceSSLTrusted(forceSSLTrusted);
		return this;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getUserId()
	 */
	@Override
	public String getUserId() {
		if (userId == null) {
			userId = BuildProperties.getProperty("dbb.RepositoryClient.userId");
		}
		return userId;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getPassword()
	 */
	@Override
	public String getPassword() {
		if (password == null) {
			password = BuildProperties.getProperty("dbb.RepositoryClient.password");
		}
		return password;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getPasswordFile()
	 */
	@Override
	public File getPasswordFile() {
		if (passwordFile == null && BuildProperties.getProperty("dbb.RepositoryClient.passwordFile") != null) {
			passwordFile = new File(BuildProperties.getProperty("dbb.RepositoryClient.passwordFile"));
		}
		return passwordFile;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getAuthentication()
	 */
	@Override
	public String getAuthentication() {
		return authentication;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#isForceSSLTrusted()
	 */
	@Override
	public boolean isForceSSLTrusted() {
		return forceSSLTrusted;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getErrorStatusCode()
	 */
	@Override
	public int getErrorStatusCode() {
		return errorStatusCode;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dbb.repository.IRepositoryClient#getServerVersion()
	 */
	@Override
	public Version getServerVersion() throws ConnectionException {
		Version version;
		String url = getRestAPIUrl() + "version";
		lastResponse = performGet(url);
		if (getLastStatusCode() == 404) {
			// No version resource on the server - use the default version
			version = RepositoryUtil.getDefaultVersion();
		}
		else {
			handleResponseError(lastResponse, url);
			try {
				String jsonString = convertInputStreamToString(lastResponse.getEntity().getContent(), "UTF-8");
				version = RepositoryUtil.parseVersionFromJSON(jsonString);
			} catch (IOException ioe) {
				throw new ConnectionException(ioe);
			}
		}
		return version;
	}
}
