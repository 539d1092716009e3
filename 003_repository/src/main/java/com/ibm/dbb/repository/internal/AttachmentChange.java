/*
 * Records one staged attachment operation as an action, a content stream and a content type, aimed
 * either at an attachment id, at a name, or at neither. Build results queue these changes, and
 * process later hands each one back to the repository client for the matching build result.
 */
package com.ibm.dbb.repository.internal;

import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.ManagedObject;

import java.io.InputStream;

public class AttachmentChange implements ManagedChange {

    private ChangeAction action;
    /**
     * Stays -1 unless the id constructor is used, so -1 marks a change aimed by name or by type
     * alone.
     */
    private long id = -1;
    private String name;
    private InputStream content;
    private String contentType;


    /**
     * Sets neither id nor name; the build report subclasses use this form because their type alone
     * picks the target.
     */
    public AttachmentChange(ChangeAction action, InputStream content, String contentType) {
        this.action = action;
        this.content = content;
        this.contentType = contentType;
    }
    
    public AttachmentChange(ChangeAction action, long id, InputStream content, String contentType) {
        this.action = action;
        this.id = id;
        this.content = content;
        this.contentType = contentType;
    }
    
    public AttachmentChange(ChangeAction action, String name, InputStream content, String contentType) {
        this.action = action;
        this.name = name;
        this.content = content;
        this.contentType = contentType;
    }


    @Override
    public ChangeAction getAction() {
        return action;
    }

    @Override
    public ChangeType getType() {
        return ChangeType.ATTACHMENT;
    }

    public String getName() {
        return name;
    }

    public InputStream getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }
    
    public long getId() {
        return id;
    }

    @Override
    public void process(InternalRepositoryClient client, ManagedObject managedObject) throws ConnectionException {
        // Throws ClassCastException if the managed object is not a BuildResultImpl.
        client.processAttachmentChange((BuildResultImpl) managedObject, this);
    }

}
