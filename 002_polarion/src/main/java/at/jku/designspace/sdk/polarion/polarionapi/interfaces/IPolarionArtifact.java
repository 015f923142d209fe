/*
 * Declares a Polarion work item as an IArtifact and the hub the other interfaces hang off. It
 * returns arrays of approvals, attachments, categories, comments, revisions, work records and
 * custom fields, as well as its project. Other work items come back as IPolarionArtifact arrays,
 * alongside scalar string, long and boolean fields and an asJSON map.
 */
package at.jku.designspace.sdk.polarion.polarionapi.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

public interface IPolarionArtifact extends IArtifact {
	
	/**
	 * Type name for work item instances, kept separate from the "polarion_workrecord" name that
	 * PolarionWorkRecord defines.
	 */
	public static final String INSTANCE_TYPE_NAME = "polarion_work_item";

	public IApproval[] getApprovals();

	public IAttachment[] getAttachments();

	public ICategory[] getCategories();

	public IComment[] getComments();

	public long getCreated();

	public String getDescription();

	public long getDueDate();

	public IPolarionArtifact[] getExternallyLinkedWorkItems();

	public String[] getHyperlinks();

	public String getId();

	public String getInitialEstimate();

	public IRevision[] getLinkedRevisions();

	public IRevision[] getLinkedRevisionsDerived();

	public IPolarionArtifact[] getLinkedWorkItems();

	public IPolarionArtifact[] getLinkedWorkItemsDerived();
	
	public String getLocation();

	public String getModuleURI();

	public String getOutlineNumber();

	public long getPlannedEnd();
	
	public String[] getPlannedInURIs();

	public long getPlannedStart();
	
	public String[] getPlanningConstraints();

	public String getPreviousStatus();

	public String getPriority();
	
	public IProject getProject();

	public String getRemainingEstimate();

	public String getResolution();

	public long getResolvedOn();
	
	public String getSeverity();

	public String getStatus();

	public long getTimePoint();

	public String getTimeSpent();

	public String getTitle();

	public String getItemType();

	public long getUpdated();

	public IWorkRecord[] getWorkRecords();

	/**
	 * ICustom does not extend IArtifact, so custom fields are plain key-value entries rather than
	 * artifacts.
	 */
	public ICustom[] getCustomFields();

	public String getUri();
	
	public boolean isUnresolvable();
	
	public Map<String, Object> asJSON();

}
