package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.Attachment;
import com.ibm.dbb.repository.BuildResult;
import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.IRepositoryClient;
import com.ibm.dbb.repository.internal.ManagedChange.ChangeAction;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Build Results
 *
 */
public class BuildResultImpl extends ManagedObjectImpl implements BuildResult, RepositoryConstants {

    protected String group;
    protected String label;
    protected int state;
    protected int status;
    protected Attachment buildReport;
    protected Attachment buildReportData;
    protected HashMap<String, Set<String>> properties;
    protected ArrayList<Attachment> attachments;


    protected BuildResultImpl(String group, String label, String owner, String team, int permission, int state, int status, IRepositoryClient repositoryClient, long id, String dateCreated, String createdBy, String dateLastUpdated, String lastUpdatedBy) {
        super(id, owner, team, permission, repositoryClient, dateCreated, createdBy, dateLastUpdated, lastUpdatedBy);
        this.group = group;
        this.label = label;
        this.state = state;
        this.status = status;
        this.properties = new HashMap<String, Set<String>>();
        this.attachments = new ArrayList<Attachment>();
    }


    /**
     * Returns the build group associated with this build result.
     */
    public String getGroup() {
        return group;
    }


    /**
     * Returns the build label associated with this build result.
     */
    public String getLabel() {
        return label;
    }


    /**
     * Return the state of this build result.
     * @return the state
     */
    public int getState() {
        return state;
    }


    /**
     * Set the state of this build result.
     * @param value the state
     */
    public void setState(int value) {
        // This only stages the change. The state field is not touched, so getState keeps returning
        // the old value until update copies in a new one.
        StateChange sChange = new StateChange(value);
        getStagedChanges().add(sChange);
    }


    /**
     * Return the status of this build result.
     * @return the status
     */
    public int getStatus() {
        return status;
    }


    /**
     * Set the status of this build result.
     * @param value the status
     */
    public void setStatus(int value) {
        // This only stages the change. The status field is left as is until update replaces it.
        StatusChange sChange = new StatusChange(value);
        getStagedChanges().add(sChange);
    }


    /**
     * Get the build report.
     * 
     * The application must close the stream when done with it.
     * 
     * @return an input steam that points to the build report.
     * @throws ConnectionException if there is a connection problem
     */
    public InputStream fetchBuildReport() throws ConnectionException {
        // The fetch goes straight through the repository client and is not staged.
        InternalRepositoryClient connection = getRepo();
        return connection.getBuildReport(this);
    }


    /**
     * Get the build report data.
     * 
     * The application must close the stream when done with it.
     * 
     * @return an input steam that points to the build report data.
     * @throws ConnectionException if there is a connection problem
     */
    public InputStream fetchBuildReportData() throws ConnectionException {
        InternalRepositoryClient connection = getRepo();
        return connection.getBuildReportData(this);
    }


    /**
     * Set the build report.
     * 
     * The application must NOT close the stream as it will be consumed background.
     * 
     * @param content an input steam that points to the build report.
     */
    public void setBuildReport(InputStream content) {
        // A null stream stages DELETE. Otherwise the action is MODIFY if a report attachment is
        // already held locally, else ADD. The choice depends on the local buildReport field, which
        // changes only through setBuildReportAttachment or update, never by staging.
        ChangeAction action;
        if (content == null)
            action = ChangeAction.DELETE;
        else if (buildReport != null)
            action = ChangeAction.MODIFY;
        else
            action = ChangeAction.ADD;
        BuildReportChange bChange = new BuildReportChange(action, content);
        getStagedChanges().add(bChange);
    }


    /**
     * Set the build report data.
     * 
     * The application must NOT close the stream as it will be consumed background.
     * 
     * @param content an input steam that points to the build report data.
     */
    public void setBuildReportData(InputStream content) {
        // Same rule as setBuildReport: null means DELETE, and MODIFY or ADD depends on the locally
        // held buildReportData.
        ChangeAction action;
        if (content == null)
            action = ChangeAction.DELETE;
        else if (buildReportData != null)
            action = ChangeAction.MODIFY;
        else
            action = ChangeAction.ADD;
        BuildReportDataChange bChange = new BuildReportDataChange(action, content);
        getStagedChanges().add(bChange);
    }


    /**
     * Return one of the values of a property. This method looks up a property as 
     * recorded in the repository and returns one of its values.
     * 
     * @param name the property name to look up
     * @return one of the values of the property; 
     * null is returned if no property exists.
     */
    public String getProperty(String name) {
        // With several values, the set's iteration order decides which one is returned, so callers
        // should not rely on any particular value.
        Set<String> values = properties.get(name);
        if (values != null && values.size() > 0)
            return values.iterator().next();
        return null;
    }


    /**
     * Return the values for a property. This method looks up a property as recorded in the repository 
     * and returns all of its values.
     * 
     * @param name the property name to look up
     * @return a set of values for the property; an empty set is returned if the property is not found.
     */
    public Set<String> getPropertyValues(String name) {
        Set<String> values = properties.get(name);
        // The stored set is returned live, so changing it alters the local map without staging
        // anything. The empty fallback is a new set that is not stored, so adding to it records
        // nothing.
        if (values == null)
            values = new HashSet<String>();
        return values;
    }


    /**
     * Set the property on the build result. An existing proeprty with the same name
     * will be replaced with the new value.
     * 
     * @param name The property name
     * @param value The property value
     */
    public void setProperty(String name, String value) {
        // MODIFY means the staged value replaces every existing value of the property, while the
        // addProperty forms use ADD and keep existing values.
        PropertyChange pChange = new PropertyChange(ChangeAction.MODIFY, name, value);
        getStagedChanges().add(pChange);
    }


    /**
     * Set the property on the build result. An existing proeprty with the same name
     * will be replaced with the new value.
     * 
     * @param name The property name
     * @param values The property values
     */
    public void setProperty(String name, Set<String> values) {
        PropertyChange pChange = new PropertyChange(ChangeAction.MODIFY, name, values);
        getStagedChanges().add(pChange);
    }


    /**
     * Add the property to the build result. If the property
     * already exists it will not lose its values.
     * 
     * @param name The property name
     * @param value The property value
     */
    public void addProperty(String name, String value) {
        PropertyChange pChange = new PropertyChange(ChangeAction.ADD, name, value);
        getStagedChanges().add(pChange);
    }


    /**
     * Add the property values to the build result. If 
     * the property already exists it will not lose its values.
     * 
     * @param name The property name
     * @param values The property values
     */
    public void addProperty(String name, Set<String> values) {
        PropertyChange pChange = new PropertyChange(ChangeAction.ADD, name, values);
        getStagedChanges().add(pChange);
    }


    /**
     * Delete a property from the build result.
     * 
     * @param name The property name
     */
    public void deleteProperty(String name) {
        // The String cast selects the single-value constructor. A bare null would be ambiguous
        // between the String and Set overloads.
        PropertyChange pChange = new PropertyChange(ChangeAction.DELETE, name, (String) null);
        getStagedChanges().add(pChange);
    }


    /**
     * Delete a property value from the build result.
     * 
     * @param name The property name
     */
    public void deleteProperty(String name, String value) {
        PropertyChange pChange = new PropertyChange(ChangeAction.DELETE, name, value);
        getStagedChanges().add(pChange);
    }


    /**
     * Return a set of property names associated with the build result.
     * 
     * @return A Set of all the property names.
     */
    public Set<String> getPropertyNames() {
        // This is the map's live key view, so removing from it drops local properties without
        // staging.
        return properties.keySet();
    }


    /**
     * Get the content of the named attachment. The application must close the stream
     * when done with it.
     * 
     * @param name The name of the attachment to fetch.
     * 
     * @return an input steam that points to the attachment, or null if no attachment has the name.
     */
    public InputStream fetchAttachment(String name) throws ConnectionException {
        // Names need not be unique (see getAttachments(String)). The first match in list order
        // wins, and an attachment with a null name here throws NullPointerException.
        for (Attachment attachment: attachments) {
            if (attachment.getName().equals(name))
                return fetchAttachment(attachment.getId());
        }
        // name was not found, so return null
        return null;
    }


    /**
     * Get the content of the attachment with the given id. 
     * The id is used to uniquely identify an attachment. 
     * The application must close the stream when done with it.
     * 
     * @param id The id of the attachment to fetch.
     * 
     * @return an input steam that points to the attachment.
     */
    public InputStream fetchAttachment(long id) throws ConnectionException {
        InternalRepositoryClient connection = getRepo();
        return connection.getAttachmentContent(this, id);
    }


    /**
     * Add an attachment to build result. The application must not close the stream. 
     * This method will set the content type to text.
     * 
     * @param name The name of the attachment.
     * @param content An input stream that points to the content of the attachment.
     */
    public void addAttachment(String name, InputStream content) {
        // Defaults the content type to "application/text".
        AttachmentChange aChange = new AttachmentChange(ChangeAction.ADD, name, content, "application/text");
        getStagedChanges().add(aChange);
    }


    /**
     * Add an attachment to build result. The application must not close the stream.
     * 
     * @param name The name of the attachment.
     * @param content An input steam that points to the content of the attachment.
     * @param contentType The content type of the content (e.g. application/text, text/html)
     */
    public void addAttachment(String name, InputStream content, String contentType) {
        AttachmentChange aChange = new AttachmentChange(ChangeAction.ADD, name, content, contentType);
        getStagedChanges().add(aChange);
    }


    @Override
    public void deleteAttachment(String name) {
        // A delete by name carries no content and no type.
        AttachmentChange aChange = new AttachmentChange(ChangeAction.DELETE, name, null, null);
        getStagedChanges().add(aChange);
    }

    @Override
    public void deleteAttachment(long id) {
        AttachmentChange aChange = new AttachmentChange(ChangeAction.DELETE, id, null, null);
        getStagedChanges().add(aChange);
    }

    @Override
    public void updateAttachment(String name, InputStream content) {
        // A name-based update sends a null content type, unlike the id-based overload.
        AttachmentChange aChange = new AttachmentChange(ChangeAction.MODIFY, name, content, null);
        getStagedChanges().add(aChange);
    }

    @Override
    public void updateAttachment(long id, InputStream content, String contentType) {
        AttachmentChange aChange = new AttachmentChange(ChangeAction.MODIFY, id, content, contentType);
        getStagedChanges().add(aChange);
    }

    /**
     * Return a list of the attachment names in this build result.
     * 
     * @return A List of attachment names
     */
    @Override
    public List<String> getAttachmentNames() {
        // Names follow list order and duplicates are kept.
        ArrayList<String> logNames = new ArrayList<String>();
        for (Attachment attachment : attachments)
            logNames.add(attachment.getName());
        return logNames;
    }
    
    /**
     * Return a list of attachemnts in this build result.
     * 
     * @return A List of attachments
     */
    @Override
    public List<Attachment> getAttachments() {
        // Returns the live list, not a copy; changes to it bypass staging.
        return attachments;
    }

    @Override
    public List<Attachment> getAttachments(String name) {
        ArrayList<Attachment> sublist = new ArrayList<Attachment>();
        for (Attachment attachment : attachments) {
            if (attachment.getName().equals(name))
                sublist.add(attachment);
        }
        return sublist;
    }


    /**
     * Set the build report JSON data as an attachment
     * @param attachment The attachment
     */
    protected void setBuildReportDataAttachment(Attachment attachment) {
        this.buildReportData = attachment;
    }


    protected void setBuildReportAttachment(Attachment attachment) {
        this.buildReport = attachment;
    }


    /**
     * The map is stored by reference, and toJSON and the property getters read it directly, so
     * passing null breaks them.
     */
    protected void setProperties(HashMap<String, Set<String>> properties) {
        this.properties = properties;
    }


    /**
     * The list is stored by reference; a null list breaks toJSON and the attachment getters.
     */
    protected void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }


    /**
     * Update the object with new values from source.
     * 
     * @param source Build Result with updated values
     */
    public void update(BuildResult source) {
        // Fields are copied by reference, so afterwards this object and source share the same
        // properties map and attachments list.
        super.update(source);
        BuildResultImpl src = (BuildResultImpl) source;
        this.group = src.group;
        this.label = src.label;
        this.buildReport = src.buildReport;
        this.buildReportData = src.buildReportData;
        this.properties = src.properties;
        this.attachments = src.attachments;
        this.state = src.state;
        this.status = src.status;
    }


    /**
     * Return the Build Result as a JSONObject.
     * @return jObj The Build Result as a JSONObject
     */
    public JSONObject toJSON() {
        JSONObject jObj = super.toJSON();
        jObj.put("state", this.state);
        jObj.put("status", this.status);

        if (this.group != null && this.group.length() > 0)
            jObj.put("group", this.group);
        if (this.label != null && this.label.length() > 0)
            jObj.put("label", this.label);
        if (this.buildReport != null)
            jObj.put("buildReport", this.buildReport.toJSON());
        if (this.buildReportData != null)
            jObj.put("buildReportData", this.buildReportData.toJSON());

        // Each value becomes its own {name, value} entry. For example, "a" -> {"x", "y"} yields
        // two entries with name "a". A key whose set is null or empty emits nothing, yet it still
        // makes the array appear.
        if (properties.size() > 0) {
            JSONArray jProps = new JSONArray();
            Set<String> keys = properties.keySet();
            for (String key : keys) {
                Set<String> values = properties.get(key);
                if (values != null) {
                    for (String value : values) {
                        JSONObject prop = new JSONObject();
                        prop.put("name", key);
                        prop.put("value", value);
                        jProps.add(prop);
                    }
                }
            }
            jObj.put("properties", jProps);
        }

        if (attachments.size() > 0) {
            JSONArray jLogs = new JSONArray();
            for (Attachment attachment : attachments)
                jLogs.add(attachment.toJSON());
            // Written under the keys RepositoryUtil reads back: "properties" and "attachments".
            jObj.put("attachments", jLogs);
        }

        return jObj;
    }

    /**
     * Return the Build Result as a string.
     * @return s The Build Result as a string
     */
    public String toString() {
        String s = null;
        try {
            s = toJSON().serialize();
        }
        catch(IOException ioe) {
               // Never throws: a serialization failure returns the exception message in place of
               // JSON.
               s = ioe.getMessage();
        }
        return s;
    }

    @Override
    public String getRestService() {
        return "buildResult";
    }

    @Override
    public void refresh() throws ConnectionException {
        // The client refreshes this object in place.
        getRepo().refreshBuildResult(this);
    }


}
