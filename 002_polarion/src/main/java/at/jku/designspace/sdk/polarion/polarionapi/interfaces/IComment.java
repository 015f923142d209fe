/*
 * Declares a Polarion comment as an IArtifact whose thread links are URIs, one parent and an array
 * of children, plus text, title, tags, visibility, resolved and unresolvable flags and an asJSON
 * map.
 */
package at.jku.designspace.sdk.polarion.polarionapi.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

/**
 * Interface representing a comment artifact from Polarion.
 */
public interface IComment extends IArtifact{

	public String[] getChildCommentURIs();

	public long getCreated();

	public String getId();

	public String getParentCommentURI();

	public boolean isResolved();

	public String[] getTags();

	public String getText();

	public String getTitle();

	public String[] getVisibleTo();
	
	public String getUri();
	
	public boolean isUnresolvable();
	
	public Map<String, Object> asJSON();
	
}
