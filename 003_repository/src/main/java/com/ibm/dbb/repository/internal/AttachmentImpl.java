/*
 * Holds the stored metadata of one attachment: name, content type and size, on top of the common
 * repository fields. toJSON adds these to the base record, and toString serializes that JSON.
 */
package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.Attachment;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

public class AttachmentImpl extends RepositoryObjectImpl implements Attachment {
    
    
    public String name;
    public String contentType;
    public long size;

    public AttachmentImpl(String name, String contentType, long size, long id, String dateCreated, String createdBy, String dateLastUpdated, String lastUpdatedBy) {
        // Passes null for the last base constructor argument.
        super(id, dateCreated, createdBy, dateLastUpdated, lastUpdatedBy, null);
        this.name = name;
        this.contentType = contentType;
        this.size = size;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public long getSize() {
        return size;
    }

    public JSONObject toJSON() {
        JSONObject jObj = super.toJSON();
        // Size is always written, so an empty attachment still shows a size of 0.
        jObj.put("size", size);
        // Null or empty names and content types are left out of the JSON.
        if (name != null && name.length() > 0)
            jObj.put("name", name);
        if (contentType != null && contentType.length() > 0)
            jObj.put("contentType", contentType);
        return jObj;
    }

    /**
     * Return the JSON as a string.
     */
    public String toString() {
        String s = null;
        try {
            s = toJSON().serialize();
        } catch (IOException ioe) {
            // When serialization fails, the exception message is returned in place of JSON.
            s = ioe.getMessage();
        }
        return s;
    }
    
    @Override
    public String getRestService() {
        // Uses the build result service because attachments belong to build results.
        return "buildResult";
    }

}
