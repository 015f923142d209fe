/*
 * Contract for a revision, extending IArtifact; linkedWorkItems returns IPolarionArtifact objects,
 * the reverse direction of the work item's linked-revision getters.
 */
package at.jku.designspace.sdk.polarion.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

public interface IRevision extends IArtifact {
	public abstract String getUri();
	public abstract long getCreated();
	public abstract boolean isInternalCommit();
	public abstract IPolarionArtifact[] linkedWorkItems();
	public abstract String getMessage();
	public abstract String getName();
	public abstract String getRepositoryName();
	public abstract boolean isUnresolvable();
	public abstract Map<String,Object> asJSON();
}
