/*
 * Contract for a user, extending IArtifact and returned by the work item's author and assignee
 * getters; votes and watches are held as arrays of URI strings, not objects.
 */
package at.jku.designspace.sdk.polarion.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

public interface IUser extends IArtifact{
	public abstract String getDescription();
	public abstract String getEmail();
	public abstract String getHomePageContent();
	public abstract String getId();
	public abstract String getName();
	public abstract String[] getVoteURIs();
	public abstract String[] getWatcheURIs();
	public abstract String getUri();
	public abstract boolean isUnresolvable();
	public abstract Map<String, Object> asJSON();
}
