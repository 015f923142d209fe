package at.jku.designspace.sdk.polarion.idcache;

import at.jku.isse.designspace.sdk.core.model.Id;

import java.util.Set;

/**
 * Cache of ids from designspace and an external service combined
 * Capable of providing lookups from and to ids used in Designspace or the external service
 */
public interface IIdCache {


    /**
     * Gets the corresponding Designspace id given an external id
     *
     * @param externalId the external id
     * @return the corresponding designspace id or null
     */
    Id getDesignspaceId(String externalId);

    /**
     * Creates new combined entry in the local cache.
     *
     * @param externalId  The id used in the external service
     * @param solutionsId The id used in designspace
     */
    void addEntry(String externalId, Id solutionsId);

    /**
     * Retrieves all instances from the cache
     *
     * @return A set of ids of all instances
     */
    Set<Id> getAllInstanceIds();

    /**
     * Retrieves all external ids from the cache
     *
     * @return A set of ids from all external services
     */
    Set<String> getAllServiceIds();
}
