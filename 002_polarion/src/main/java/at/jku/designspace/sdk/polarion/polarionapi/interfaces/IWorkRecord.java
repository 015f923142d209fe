/*
 * Declares a Polarion work record as an IArtifact with comment, id, time-spent, record-type and
 * URI strings, a long date, an unresolvable flag and an asJSON map.
 */
package at.jku.designspace.sdk.polarion.polarionapi.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

/**
 * Interface representing a work record artifact from Polarion.
 */
public interface IWorkRecord extends IArtifact{

	public String getComment();

	public long getDate();

	public String getId();

	public String getTimeSpent();

	public String getRecordType();
	
	public String getUri();

	public boolean isUnresolvable();
	
	public Map<String, Object> asJSON();
	

}
