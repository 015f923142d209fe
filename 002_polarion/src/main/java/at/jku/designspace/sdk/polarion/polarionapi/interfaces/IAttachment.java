/*
 * Declares a Polarion attachment as an IArtifact: filename, id, title, URI and URL strings, a
 * length and an update value as longs, an unresolvable flag, and an asJSON field map.
 */
package at.jku.designspace.sdk.polarion.polarionapi.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

/**
 * Interface representing an attachment entity from Polarion.
 */
public interface IAttachment extends IArtifact {

	public String getFilename();

	public String getId();

	public long getLength();
	
	public String getTitle();

	public long getUpdated();
	
	public String getUri();

	public String getUrl();

	public boolean isUnresolvable();
	
	public Map<String, Object> asJSON();
}
