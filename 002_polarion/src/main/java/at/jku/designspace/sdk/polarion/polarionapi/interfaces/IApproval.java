package at.jku.designspace.sdk.polarion.polarionapi.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

/**
 * Interface representing an approval entity from Polarion.
 */
public interface IApproval extends IArtifact {
	
	/**
	 * Approval fields are exposed only as strings.
	 */
	public String getSecureApprovalCommentId();

	public String getStatus();
	
	/**
	 * Returns the approval's fields as a map keyed by name.
	 */
	public Map<String, Object> asJSON();

}
