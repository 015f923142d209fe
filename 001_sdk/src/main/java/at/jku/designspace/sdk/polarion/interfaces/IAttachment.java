/*
 * Contract for an attachment, extending IArtifact; IPolarionArtifact returns arrays of it, and
 * asJSON gives the same data as a string-keyed map.
 */
package at.jku.designspace.sdk.polarion.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

public interface IAttachment extends IArtifact{
	public abstract String getFilename();
	public abstract String getId();
	public abstract long getLength();
	public abstract String getTitle();
	public abstract long getUpdated();
	public abstract String getUri();
	public abstract String getUrl();
	public abstract boolean isUnresolvable();
	public abstract Map<String, Object> asJSON();
}
