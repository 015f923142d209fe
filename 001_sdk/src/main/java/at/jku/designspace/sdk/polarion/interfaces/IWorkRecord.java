/*
 * Contract for a work record, extending IArtifact and reached through
 * IPolarionArtifact.getWorkRecords; time spent is a String, as in the work item's estimates, while
 * the date is a long.
 */
package at.jku.designspace.sdk.polarion.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

public interface IWorkRecord extends IArtifact{
	public abstract String getComment();
	public abstract long getDate();
	public abstract String getId();
	public abstract String getTimeSpent();
	public abstract String getRecordType();
	public abstract String getUri();
	public abstract boolean isUnresolvable();
	public abstract Map<String, Object> asJSON();
}
