/*
 * Declares a Polarion category as an IArtifact: description, id, name and URI strings, an
 * unresolvable flag, and an asJSON field map.
 */
package at.jku.designspace.sdk.polarion.polarionapi.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

/**
 * Interface representing a category entity from polarion
 */
public interface ICategory extends IArtifact{
	
	public String getDescription();
	
	public String getId();

	public String getName();
	
	public String getUri();
	
	public boolean isUnresolvable();
	
	public Map<String, Object> asJSON();
	

}
