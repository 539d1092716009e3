package com.ibm.dbb.repository.internal;

import com.ibm.dbb.dependency.ImpactFile;
import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.repository.Attachment;
import com.ibm.dbb.repository.BuildResult;
import com.ibm.dbb.repository.Collection;
import com.ibm.dbb.repository.IRepositoryClient;
import com.ibm.dbb.repository.Version;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An utility class containing a set of static methods useful when working with 
 * repository objects. 
 * 
 *
 */
public class RepositoryUtil implements RepositoryConstants {

	/**
	 * Get the JSON serialization of a list of logical files.
	 *   
	 * @param lfiles   List of logical files
	 * @return  String  JSON serialization of the List of logical files
	 * @throws java.io.IOException
	 */
	public static String serializeLogicalFilestoJSON(List<LogicalFile> lfiles) throws IOException {
	    // Files are converted in list order, and an empty list serializes as an empty JSON array.
	    JSONArray jArray = new JSONArray();
	    for (LogicalFile lfile: lfiles) {
		jArray.add(lfile.toJSON());
	    }
	    return jArray.serialize();
	}
	
	/**
	 * Get the JSON serialization of a logical file.
	 *   
	 * @param lfile   Logical file
	 * @return  String  JSON serialization of the logical file
	 * @throws java.io.IOException
	 */
	public static String serializeLogicalFiletoJSON(LogicalFile lfile) throws IOException {
	    return lfile.toJSON().serialize();           
	}
	
	/**
	 * Parse JSONString and return a List of ImpactFiles.
	 * @param JSONString   JSON serialization of a List of ImpactFiles
	 * @return  List of ImpactFiles
	 * @throws java.io.IOException
	 */
	@SuppressWarnings("unchecked")
	public static List<ImpactFile>  parseImpactedFilesFromJSON(String JSONString) throws IOException {
	    List<ImpactFile> impactedFiles = new ArrayList<ImpactFile>();
	    // The first non-blank character selects the shape. An array yields one entry per element,
	    // a single object yields a one-entry list, and any other text yields an empty list. A null
	    // string throws NullPointerException.
	    if (JSONString.trim().startsWith("[")) {
		JSONArray jArray = JSONArray.parse(JSONString);
		// Every array element must be a JSON object holding a "logicalFile" object, otherwise the
		// cast or the nested conversion throws.
		if (jArray != null && jArray.size() > 0) {
		    for (int i = 0; i < jArray.size(); i++) {
			JSONObject jFile = (JSONObject)jArray.get(i);
			ImpactFile impactedFile = convertJSONObjectToImpactFile(jFile); 
			impactedFiles.add(impactedFile);
		    }
	    	}
	    } else if (JSONString.trim().startsWith("{")) {
		JSONObject jObj = JSONObject.parse(JSONString);
		impactedFiles.add(convertJSONObjectToImpactFile(jObj));
	    }
	    
	    return impactedFiles;           
	}
	
	/**
	 * Parse JSONString and return a List of LogicalFiles.
	 * @param JSONString   JSON serialization of a List of LogicalFiles
	 * @return  List of LogicalFiles
	 * @throws java.io.IOException
	 */
	@SuppressWarnings("unchecked")
	public static List<LogicalFile> parseLogicalFilesFromJSON(String JSONString) throws IOException {
	    List<LogicalFile> lFiles = new ArrayList<LogicalFile>();
	    // Same dispatch as parseImpactedFilesFromJSON: an array, a single object, or an empty list
	    // for anything else.
	    if (JSONString.trim().startsWith("[")) {
		JSONArray jArray = JSONArray.parse(JSONString);
		if (jArray != null && jArray.size() > 0) {
	    		for (int i=0; i<jArray.size(); i++) {
	    		    JSONObject jFile=(JSONObject)jArray.get(i);
	    		    LogicalFile lFile = convertJSONObjectToLogicalFile(jFile);
	    		    lFiles.add(lFile);
	    		}
		}
	    } else if (JSONString.trim().startsWith("{")) {
		JSONObject jObj = JSONObject.parse(JSONString);
		 lFiles.add(convertJSONObjectToLogicalFile(jObj));
	    }
		 
	    return lFiles;           
	}
	
	/**
	 * Parse JSONString and return a LogicalFile.
	 * @param JSONString   JSON serialization of a LogicalFile
	 * @return LogicalFile 
	 * @throws java.io.IOException
	 */
	public static LogicalFile parseLogicalFileFromJSON(String JSONString) throws IOException {
            // Unlike the list parsers, the input must be a single JSON object, and an array fails
            // to parse.
            return convertJSONObjectToLogicalFile(JSONObject.parse(JSONString));          
	}

	
	/**
	 * Parse JSONString and return a BuildResult.
	 * @param JSONString   JSON serialization of a BuildResult
	 * @return BuildResult 
	 * @throws java.io.IOException
	 */
	@SuppressWarnings("unchecked")
	public static BuildResult parseBuildResultFromJSON(String JSONString, IRepositoryClient repositoryClient) throws java.io.IOException {
	    BuildResultImpl impl = null;
		// Only the first element of an array is converted, and later elements are ignored. An
		// empty array, or text that is neither an array nor an object, returns null.
		if (JSONString.trim().startsWith("[")) {
			JSONArray jArray = JSONArray.parse(JSONString);
			if (jArray != null && jArray.size() > 0) {
				JSONObject jObj = (JSONObject) jArray.get(0);
	            impl = convertJSONObjectToBuildResultImpl(jObj, repositoryClient);
			}
		} else if (JSONString.trim().startsWith("{")) {
			JSONObject jObj = JSONObject.parse(JSONString);
	        impl = convertJSONObjectToBuildResultImpl(jObj, repositoryClient);
		}
		// Only a converted result gets the client, and a null result is returned as is.
		if (impl != null) {
			impl.setRepositoryClient(repositoryClient);
		}
		return impl;
	}
	
	/**
	 * Parse JSONString and return a Collection.
	 * @param JSONString   JSON serialization of a Collection
	 * @return Collection 
	 * @throws java.io.IOException
	 */
	@SuppressWarnings("unchecked")
	public static Collection parseCollectionFromJSON(String JSONString, IRepositoryClient repositoryClient) throws java.io.IOException {
	    CollectionImpl impl = null;
		// Same first-element rule as parseBuildResultFromJSON, returning null for an empty array
		// or unrecognized text.
		if (JSONString.trim().startsWith("[")) {
			JSONArray jArray = JSONArray.parse(JSONString);
			if (jArray != null && jArray.size() > 0) {
				JSONObject jObj = (JSONObject) jArray.get(0);
	            impl = convertJSONObjectToCollectionImpl(jObj, repositoryClient);
			}
		} else if (JSONString.trim().startsWith("{")) {
			JSONObject jObj = JSONObject.parse(JSONString);
	        impl = convertJSONObjectToCollectionImpl(jObj, repositoryClient);
		}
		if (impl != null) {
			impl.setRepositoryClient(repositoryClient);
		}
		return impl;
	}

	/**
	 * Parse JSONString and return a List of BuildResults.
	 * @param JSONString   JSON serialization of a List of BuildResults
	 * @return List of BuildResults
	 * @throws java.io.IOException
	 */
	@SuppressWarnings("unchecked")
	public static List<BuildResult> parseBuildResultsFromJSON(String JSONString, IRepositoryClient repositoryClient) throws java.io.IOException {
		ArrayList<BuildResult> buildResults = new ArrayList<BuildResult>();
		// Every element is converted. A single object is accepted as a one-element list, and
		// unrecognized text gives an empty list.
		if (JSONString.trim().startsWith("[")) {
			JSONArray jArray = JSONArray.parse(JSONString);
			for (int i = 0; i < jArray.size(); i++) {
		        JSONObject jObj = (JSONObject) jArray.get(i);
		        BuildResultImpl impl = convertJSONObjectToBuildResultImpl(jObj, repositoryClient);
		        if (impl != null) {
		        	impl.setRepositoryClient(repositoryClient);
		        	buildResults.add(impl);
		        }
			}
		} else if (JSONString.trim().startsWith("{")) {
			JSONObject jObj = JSONObject.parse(JSONString);
	        BuildResultImpl impl = convertJSONObjectToBuildResultImpl(jObj, repositoryClient);
	        if (impl != null) {
	        	impl.setRepositoryClient(repositoryClient);
	        	buildResults.add(impl);
	        }
		}
		return buildResults;
	}

	/**
	 * Parse JSONString and return a List of Collections.
	 * @param JSONString   JSON serialization of a List of Collections
	 * @return List of Collections
	 * @throws java.io.IOException
	 */
	@SuppressWarnings("unchecked")
	public static List<Collection> parseCollectionsFromJSON(String JSONString, IRepositoryClient repositoryClient) throws java.io.IOException {
		ArrayList<Collection> collections = new ArrayList<Collection>();
		// Same dispatch as parseBuildResultsFromJSON, applied to collections.
		if (JSONString.trim().startsWith("[")) {
			JSONArray jArray = JSONArray.parse(JSONString);
			for (int i = 0; i < jArray.size(); i++) {
		        JSONObject jObj = (JSONObject) jArray.get(i);
		        CollectionImpl impl = convertJSONObjectToCollectionImpl(jObj, repositoryClient);
		        if (impl != null) {
		        	impl.setRepositoryClient(repositoryClient);
		        	collections.add(impl);
		        }
			}
		} else if (JSONString.trim().startsWith("{")) {
			JSONObject jObj = JSONObject.parse(JSONString);
	        CollectionImpl impl = convertJSONObjectToCollectionImpl(jObj, repositoryClient);
	        if (impl != null) {
	        	impl.setRepositoryClient(repositoryClient);
	        	collections.add(impl);
	        }
		}
		return collections;
	}

	/**
	 * Parse JSONString and return a List of BuildResult ids.
	 * @param JSONString   JSON serialization of a List of id
	 * @return List of Build Result Ids
	 * @throws java.io.IOException
	 */
	@SuppressWarnings("unchecked")
	public static List<Long> parseBuildResultIdsFromJSON(String JSONString) throws java.io.IOException {
	    ArrayList<Long> ids = new ArrayList<Long>();
	    // The leading character is not checked here, so the input must be a JSON array of objects.
	    // Elements without an "id" are skipped rather than failing, so the result may be shorter
	    // than the array.
	    JSONArray jArray = JSONArray.parse(JSONString);
	    if (jArray != null) {
		    for (int i = 0; i < jArray.size(); i++) {
		        JSONObject jObj = (JSONObject) jArray.get(i);
		        Long id = (Long)jObj.get("id");
		        if (id != null) {
		        	ids.add(id);
		        }
		    }
	    }
	    return ids;
	}
	
	/**
	 * Parse JSONString and return a List of Artifacts.
	 * @param JSONString   JSON serialization of a List of Artifacts
	 * @return List of Artifacts
	 * @throws java.io.IOException
	 */
	@SuppressWarnings("unchecked")
	public static List<Attachment> parseArtifactsFromJSON(String JSONString) throws java.io.IOException {
	    // Each element needs numeric "id" and "size" fields, because conversion goes through
	    // convertJSONObjectToArtifact.
	    List<Attachment> artifacts = new ArrayList<Attachment>();
	    if (JSONString.trim().startsWith("[")) { // json are separated by comma
	    	JSONArray jArray = JSONArray.parse(JSONString);
		    if (jArray != null && jArray.size() > 0) {
	    		for (int i=0; i<jArray.size(); i++) {
	    		    JSONObject jObj=(JSONObject)jArray.get(i);
		            Attachment artifact = convertJSONObjectToArtifact(jObj);
	    		    artifacts.add(artifact);
	    		}
	    	}
	    } else if (JSONString.trim().startsWith("{")) {
		JSONObject jObj = JSONObject.parse(JSONString);
	        artifacts.add(convertJSONObjectToArtifact(jObj));
	    }
		 
	    return artifacts;           
	}

	/**
	 * Parse JSONString and return an Artifact.
	 * @param JSONString   JSON serialization of an Artifact
	 * @return Artifact
	 * @throws java.io.IOException
	 */
	public static Attachment parseArtifactFromJSON(String JSONString) throws java.io.IOException {
	    // The input must be one JSON object, and an array fails to parse.
	    return convertJSONObjectToArtifact(JSONObject.parse(JSONString));          
	}
	
	
	/**
	 * Get the logical file name of the physical source file.
	 * @param file   Physical Source file name with or without path
	 * @return  String  Logical name of the source file
	 */
	public static String getLogicalName(String file) {
	    // Drops any directory, upper-cases the name and removes only the last extension. For
	    // example, "src/cobol/epsmort.cbl" gives "EPSMORT" and "a.b.cbl" gives "A.B". A name
	    // without a dot is only upper-cased.
	    File javaFile = new File(file);
	    String fileName = javaFile.getName().toUpperCase();
	    int dot = fileName.lastIndexOf('.');
	    if (dot > -1) {
		fileName = fileName.substring(0, dot);
	    }
	    return fileName;
	}
	
	private static LogicalFile convertJSONObjectToLogicalFile(JSONObject jObj) {
	    // "lname", "file", "language", "cics", "sql" and "dli" are passed through as read, so
	    // absent keys arrive as null. Only "mq" gets a default.
	    String lName = (String)jObj.get("lname");
	    String file = (String)jObj.get("file");
	    String language = (String)jObj.get("language");
	    Boolean cics = (Boolean)jObj.get("cics");
	    Boolean sql = (Boolean)jObj.get("sql");
	    Boolean dli = (Boolean)jObj.get("dli");
	    Boolean mq = false; // default does not use mq api.
	    Object tempMQ = jObj.get("mq");
	    if (tempMQ != null) {
	    	mq = (Boolean)tempMQ;
	    }
	    LogicalFile lFile = new LogicalFile(lName, file, language, cics, sql, dli, mq);
	    // Dependencies are optional. A missing or empty "logicalDependencies" array leaves the
	    // file with none, and entries are added in array order.
	    JSONArray jArray = (JSONArray)jObj.get("logicalDependencies");
	    if (jArray != null && jArray.size() > 0) {
		    for (int i=0; i<jArray.size(); i++) {
		        JSONObject jDep = (JSONObject)jArray.get(i);
		        LogicalDependency lDep = convertJSONObjectToLogicalDependency(jDep);
		        lFile.addLogicalDependency(lDep);
		    }
	    }
	    return lFile;
	}
	
	private static LogicalDependency convertJSONObjectToLogicalDependency(JSONObject jObj) {
	    String lName = (String)jObj.get("lname");
	    String library = (String)jObj.get("library");
	    String category = (String)jObj.get("category");
	    return new LogicalDependency(lName, library, category);
	}
	
	private static Attachment convertJSONObjectToArtifact(JSONObject jObj) {
		// "id" and "size" are required. The JSON parser yields Long for integers, and unboxing a
		// missing value throws NullPointerException. The date fields stay as the strings received.
		long id = (Long)jObj.get("id");
	    String name = (String)jObj.get("name");
	    String contentType = (String)jObj.get("contentType");
	    String created = (String)jObj.get("created");
	    String createdBy = (String)jObj.get("createdBy");
	    String lastUpdated = (String)jObj.get("lastUpdated");
	    String lastUpdatedBy = (String)jObj.get("lastUpdatedBy");
	    long size = (Long)jObj.get("size");
	    return new AttachmentImpl(name, contentType, size, id, created, createdBy, lastUpdated, lastUpdatedBy);
	}
	@SuppressWarnings("unchecked")
	private static BuildResultImpl convertJSONObjectToBuildResultImpl(JSONObject jObj, IRepositoryClient client) {
		// "id", "state" and "status" must be present as integers, since unboxing a missing one
		// throws NullPointerException. state and status are narrowed from long to int.
		long id = (Long)jObj.get("id");
	    int state = ((Long)jObj.get("state")).intValue();
	    int status = ((Long)jObj.get("status")).intValue();
	    String group = (String)jObj.get("group");
	    String label = (String)jObj.get("label");
	    String owner = (String)jObj.get("owner");
	    String team = (String)jObj.get("team");
	    // "permission" is an octal string. Masking with 0666 keeps only the read and write bits
	    // for owner, group and other, so "755" becomes 0644 (decimal 420). An absent value gives
	    // -1, and a non-octal string throws NumberFormatException.
	    int permission = jObj.get("permission") == null ? -1 : Integer.valueOf((String)jObj.get("permission"), 8).intValue() & 0666;
	    String created = (String)jObj.get("created");
	    String createdBy = (String)jObj.get("createdBy");
	    String lastUpdated = (String)jObj.get("lastUpdated");
	    String lastUpdatedBy = (String)jObj.get("lastUpdatedBy");
	    BuildResultImpl buildResultImpl = new BuildResultImpl(group, label, owner, team, permission, state, status, client, id, created, createdBy, lastUpdated, lastUpdatedBy);
	    // Missing "properties" or "attachments" arrays yield an empty map and an empty list rather
	    // than null.
	    buildResultImpl.setProperties(convertJSONArrayToBuildResultProperties((JSONArray) jObj.get("properties")));
	    buildResultImpl.setAttachments(convertJSONArrayToBuildResultLogDescriptors((JSONArray) jObj.get("attachments")));
	    return buildResultImpl;
	}

	@SuppressWarnings("unchecked")
	private static CollectionImpl convertJSONObjectToCollectionImpl(JSONObject jObj, IRepositoryClient client) {
		// Same required "id" and octal "permission" handling as
		// convertJSONObjectToBuildResultImpl, with 0666 masking and -1 when absent.
		long id = (Long)jObj.get("id");
	    String name = (String)jObj.get("name");
	    String owner = (String)jObj.get("owner");
	    String team = (String)jObj.get("team");
	    int permission = jObj.get("permission") == null ? -1 : Integer.valueOf((String)jObj.get("permission"), 8).intValue() & 0666;
	    String created = (String)jObj.get("created");
	    String createdBy = (String)jObj.get("createdBy");
	    String lastUpdated = (String)jObj.get("lastUpdated");
	    String lastUpdatedBy = (String)jObj.get("lastUpdatedBy");
	    CollectionImpl collectionImpl = new CollectionImpl(name, owner, team, permission, client, id, created, createdBy, lastUpdated, lastUpdatedBy);
	    return collectionImpl;
	}

	private static HashMap<String, Set<String>> convertJSONArrayToBuildResultProperties(JSONArray jArray) {
	    // Entries with the same name are merged into one set, so repeated values collapse. Entries
	    // without a name are dropped.
	    HashMap<String, Set<String>> properties = new HashMap<String, Set<String>>();

	    if (jArray != null && jArray.size() > 0) {
	    	    for (int i=0; i<jArray.size(); i++) {
	    		    JSONObject jProp=(JSONObject)jArray.get(i);
	    	        String propName = (String)jProp.get("name");
	    	        String propValue = (String)jProp.get("value");
	    	        if (propName != null) { 
		    	        Set<String> values = properties.get(propName);
		    	        if (values == null) {
		    	        	values = new HashSet<String>();
		    	        	properties.put(propName, values);
		    	        }
		    	        values.add(propValue);   // Null value is possible, so "null" should cause to include the null value in the property.
	    	        }
	    	    }
	    }
	    return properties;
	}
	
	private static ArrayList<Attachment> convertJSONArrayToBuildResultLogDescriptors(JSONArray jArray) {
	    // Every entry goes through convertJSONObjectToArtifact, so each needs "id" and "size".
	    ArrayList<Attachment> artifacts = new ArrayList<Attachment>();

	    if (jArray != null && jArray.size() > 0) {
	    	    for (int i=0; i<jArray.size(); i++) {
	    		    JSONObject jArtifact=(JSONObject)jArray.get(i);
	    		    artifacts.add(convertJSONObjectToArtifact(jArtifact));
	    	    }
	    }
	    return artifacts;
	}

	/**
	 * Return an initialized instance of product version.
	 * @return Version Java object
	 * 
	 */
	public static Version getDefaultVersion() {
	    return new VersionImpl("IBM Dependency Based Build", "1.0.0", "54", "07-Mar-2018 09:50:09");
	}
	

	/**
	 * Parse JSONString and return a Version.
	 * @param JSONString   JSON serialization of a Version
	 * @return Version 
	 * @throws java.io.IOException
	 */
	@SuppressWarnings("unchecked")
	public static Version parseVersionFromJSON(String JSONString) throws java.io.IOException {
	    VersionImpl impl = null;
		// Same first-element rule, returning null for an empty array or text that is neither an
		// array nor an object.
		if (JSONString.trim().startsWith("[")) {
			JSONArray jArray = JSONArray.parse(JSONString);
			if (jArray != null && jArray.size() > 0) {
				JSONObject jObj = (JSONObject) jArray.get(0);
	            impl = convertJSONObjectToVersionImpl(jObj);
			}
		} else if (JSONString.trim().startsWith("{")) {
			JSONObject jObj = JSONObject.parse(JSONString);
	        impl = convertJSONObjectToVersionImpl(jObj);
		}
		return impl;
	}
	
	
	private static VersionImpl convertJSONObjectToVersionImpl(JSONObject jObj) {
	    // All four fields are optional, and absent keys become null.
	    String name = (String)jObj.get("name");
	    String version = (String)jObj.get("version");
	    String build = (String)jObj.get("build");
	    String date = (String)jObj.get("date");
	    VersionImpl versionImpl = new VersionImpl(name, version, build, date);
	    return versionImpl;
	}
	
	private static ImpactFile convertJSONObjectToImpactFile(JSONObject jObj) {
		// "logicalFile" must be present, because a null object makes the nested conversion throw
		// NullPointerException.
		String collection = (String)jObj.get("collection");
	    LogicalFile lFile = convertJSONObjectToLogicalFile((JSONObject)jObj.get("logicalFile"));
	    return new ImpactFile(lFile, collection);
	}
	

}
