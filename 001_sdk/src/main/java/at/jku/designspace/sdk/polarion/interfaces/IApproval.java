/*
 * Contract for an approval, built on IArtifact, exposing a status, a comment id and a map form.
 */
package at.jku.designspace.sdk.polarion.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

public interface IApproval extends IArtifact{
	public abstract String getSecureApprovalCommentId();
	public abstract String getStatus();
	public abstract Map<String, Object> asJSON();
}
