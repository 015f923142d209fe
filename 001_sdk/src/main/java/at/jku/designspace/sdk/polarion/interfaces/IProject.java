/*
 * Contract for a project, extending IArtifact and returned by IPolarionArtifact.getProject; its
 * group is referenced by a URI string, and its dates, including the work-record lock date, are
 * plain long values.
 */
package at.jku.designspace.sdk.polarion.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

public interface IProject extends IArtifact {
	public abstract boolean isActive();
	public abstract String getDescription();
	public abstract long getFinish();
	public abstract String getId();
	public abstract String getLocation();
	public abstract long getLockWorkRecordsDate();
	public abstract String getName();
	public abstract String getProjectGroupURI();
	public abstract long getStart();
	public abstract String getTrackerPrefix();
	public abstract String getUri();
	public abstract boolean isUnresolvable();
	public abstract Map<String, Object> asJSON();
}
