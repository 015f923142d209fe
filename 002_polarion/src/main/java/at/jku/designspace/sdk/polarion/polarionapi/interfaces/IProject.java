/*
 * Declares a Polarion project as an IArtifact with an active flag, start, finish and work-record
 * lock values as longs, name, description, location, group URI, tracker prefix and URI strings,
 * and an asJSON map.
 */
package at.jku.designspace.sdk.polarion.polarionapi.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

/**
 * Interface representing a project entity from polarion.
 */
public interface IProject extends IArtifact{

	public boolean isActive();

	public String getDescription();

	public long getFinish();

	public String getId();

	public String getLocation();

	public long getLockWorkRecordsDate();

	public String getName();

	public String getProjectGroupURI();

	public long getStart();

	public String getTrackerPrefix();
	
	public String getUri();

	public boolean isUnresolvable();
	
	public Map<String, Object> asJSON();
	
	
}
