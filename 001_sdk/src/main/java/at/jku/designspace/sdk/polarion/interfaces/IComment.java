/*
 * Contract for a comment, extending IArtifact, that builds a thread through URI strings, one
 * parent URI and an array of child URIs, rather than through direct object references.
 */
package at.jku.designspace.sdk.polarion.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

public interface IComment extends IArtifact {
	public abstract String[] getChildCommentURIs();
	public abstract long getCreated();
	public abstract String getId();
	public abstract String getParentCommentURI();
	public abstract boolean isResolved();
	public abstract String[] getTags();
	public abstract String getText();
	public abstract String getTitle();
	/**
	 * Visibility is an array of strings, not IUser objects.
	 */
	public abstract String[] getVisibleTo();
	public abstract String getUri();
	public abstract boolean isUnresolvable();
	public abstract Map<String, Object> asJSON();
}
