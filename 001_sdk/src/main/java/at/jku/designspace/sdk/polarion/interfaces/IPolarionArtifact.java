/*
 * Contract for a work item: an IArtifact whose getters reach the other interfaces of this package,
 * such as approvals, attachments, comments, users, project, revisions and work records, while some
 * relations, like the module and planned-in entries, stay as URI strings. Work items link to each
 * other directly and through derived arrays, and IRevision links back to work items, so a walk
 * that follows these getters can come back to an item it has already visited.
 */
package at.jku.designspace.sdk.polarion.interfaces;

import artifactapi.IArtifact;

import java.util.Map;

public interface IPolarionArtifact extends IArtifact {
	/**
	 * Type-name key for work-item instances, shared by every implementer and caller through the
	 * interface.
	 */
	public static final String INSTANCE_TYPE_NAME = "polarion_work_item";
	
	public abstract IApproval[] getApprovals();
	public abstract IAttachment[] getAttachments();
	public abstract ICategory[] getCategories();
	public abstract IComment[] getComments();
	public abstract long getCreated();
	public abstract String getDescription();
	public abstract long getDueDate();
	public abstract IPolarionArtifact[] getExternallyLinkedWorkItems();
	public abstract String[] getHyperlinks();
	public abstract String getId();
	public abstract String getInitialEstimate();
	public abstract IRevision[] getLinkedRevisions();
	/**
	 * The Derived getters are separate arrays beside the plain link getters, with the same element
	 * type.
	 */
	public abstract IRevision[] getLinkedRevisionsDerived();
	public abstract IPolarionArtifact[] getLinkedWorkItems(); 
	public abstract IPolarionArtifact[] getLinkedWorkItemsDerived();
	public abstract String getLocation();
	/**
	 * The assignee getter returns an array, so a work item can hold several users, while getAuthor
	 * returns a single IUser.
	 */
	public abstract IUser[] getAssignee(); 
	public abstract IUser getAuthor();
	public abstract String getModuleURI();
	public abstract String getOutlineNumber();
	public abstract long getPlannedEnd();
	public abstract String[] getPlannedInURIs();
	public abstract long getPlannedStart();
	public abstract String[] getPlanningConstraints();
	public abstract String getPreviousStatus();
	public abstract String getPriority();
	public abstract IProject getProject();
	public abstract String getRemainingEstimate();
	public abstract String getResolution();
	public abstract long getResolvedOn();
	public abstract String getSeverity();
	public abstract String getStatus();
	public abstract long getTimePoint();
	public abstract String getTimeSpent();
	public abstract String getTitle();
	public abstract String getItemType();
	public abstract long getUpdated();
	public abstract IWorkRecord[] getWorkRecords();
	/**
	 * Custom fields come back as ICustom key-value pairs, which are not IArtifact instances.
	 */
	public abstract ICustom[] getCustomFields();
	public abstract String getUri();
	public abstract boolean isUnresolvable();
	public abstract Map<String, Object> asJSON();
}
