package com.ibm.dbb.repository.internal;

import com.ibm.dbb.dependency.LogicalDependency;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.repository.Collection;
import com.ibm.dbb.repository.ConnectionException;
import com.ibm.dbb.repository.IRepositoryClient;
import com.ibm.dbb.repository.internal.ManagedChange.ChangeAction;
import com.ibm.json.java.JSONObject;

import java.util.List;

/**
 * Logical Collections
 *
 */
public class CollectionImpl extends ManagedObjectImpl implements Collection, RepositoryConstants {

    /**
     * This name, not the id, addresses the collection in logical-file lookups.
     */
    private String name = null;

    protected CollectionImpl(String name, String owner, String team, int permission, IRepositoryClient repositoryClient, long id, String dateCreated, String createdBy, String dateLastUpdated, String lastUpdatedBy) {
        super(id, owner, team, permission, repositoryClient, dateCreated, createdBy, dateLastUpdated, lastUpdatedBy);
        this.name = name;
    }

    public String getRestService() {
        return "collection";
    }

    public void refresh() throws ConnectionException {
        getRepo().refreshCollection(this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Only the local field changes and nothing is staged, yet later lookups immediately use
        // the new name.
        this.name = name;
    }


    /**
     * Update the collection with new values from source.
     * 
     * @param source Collection with updated values
     */
    public void update(Collection source) {
        super.update(source);
        CollectionImpl src = (CollectionImpl) source;
        // Only the name is taken here; the inherited fields come from super.update.
        this.name = src.name;
    }

    /**
     * Return a logical file based on the collection and the logical path.
     * 
     * @param file the path of the logical file
     * 
     * @return the logical file.
     * 
     * @throws ConnectionException if there is a connection problem
     */
    public LogicalFile getLogicalFile(String file) throws ConnectionException {
        InternalRepositoryClient repo = getRepo();
        // Lookups go through the client at once using this collection's current name, not its id.
        return repo.getLogicalFile(name, file);
    }

    public List<LogicalFile> getLogicalFiles(String logicalName) throws ConnectionException {
        InternalRepositoryClient repo = getRepo();
        return repo.getAllLogicalFiles(name, logicalName);
    }
    
    public List<LogicalFile> getLogicalFiles(LogicalDependency logicalDependency) throws ConnectionException {
        InternalRepositoryClient repo = getRepo();
        return repo.getAllLogicalFiles(name, logicalDependency);
    }

    public void deleteLogicalFile(String file) throws ConnectionException  {
        // The file is identified by its path alone; the first LogicalFile argument is null.
        LogicalFileChange change = new LogicalFileChange(ChangeAction.DELETE, new LogicalFile(null, file));
        getStagedChanges().add(change);
    }


    /**
     * Stage the addition of a logical file to the collection.
     * 
     * @param logicalFile the logical file to add
     */
    public void addLogicalFile(LogicalFile logicalFile) {
        LogicalFileChange change = new LogicalFileChange(ChangeAction.ADD, logicalFile);
        getStagedChanges().add(change);
    }


    /**
     * Stage the addition of a list of logical files to the collection.
     * 
     * @param logicalFiles the logical files to add
     */
    public void addLogicalFiles(List<LogicalFile> logicalFiles) {
        // The whole list is staged as a single change rather than one change per file.
        LogicalFileChange change = new LogicalFileChange(ChangeAction.ADD, logicalFiles);
        getStagedChanges().add(change);
    }

    public Collection copy(String newName) throws ConnectionException {
        InternalRepositoryClient connection = getRepo();
        // The copy runs immediately, is not staged, and is keyed by id; the client returns the new
        // collection.
        return connection.copyCollection(this.id, newName);
    }


    /**
     * Return the Collection as a JSONObject.
     * @return jObj The Collection as a JSONObject
     */
    public JSONObject toJSON() {
        JSONObject jObj = super.toJSON();
        // The name is always written, even when null, unlike the optional fields of other objects.
        jObj.put("name", this.name);
        return jObj;
    }

}
