/*
 * Declares a cache that maps string uuids to Id values and returns the full sets of Ids and of
 * strings it holds.
 */
package at.jku.designspace.sdk.idcache;

import at.jku.isse.designspace.sdk.core.model.Id;

import java.util.Set;

public interface IIdCache {

    public Id getDesignspaceId(String uuid);

    public void addEntry(String uuid, Id designspaceId);

    public Set<Id> getAllInstanceIds();

    public Set<String> getAllServiceIds();
}
