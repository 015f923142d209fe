/*
 * Declares a Polarion revision as an IArtifact: URI, message, name and repository strings, a
 * created long, internal-commit and unresolvable flags, the work items it links to, and an asJSON
 * map.
 */
package at.jku.designspace.sdk.polarion.polarionapi.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

/**
 * Interface representing a revision artifact from Polarion.
 */
public interface IRevision extends IArtifact{

	public String getUri();

	public long getCreated();

	public boolean isInternalCommit();

	public IPolarionArtifact[] linkedWorkItems();

	public String getMessage();

	public String getName();

	public String getRepositoryName();
	
	public boolean isUnresolvable();
	
	public Map<String, Object> asJSON();
	
}
