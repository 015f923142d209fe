// Stand-in for the artifact API: a Polarion work item.
package artifactapi.polarion;

import artifactapi.IArtifact;
import java.util.Map;

public interface IPolarionArtifact extends IArtifact {
    long getCreated();

    String getDescription();

    long getDueDate();

    String getId();

    String getInitialEstimate();

    String getLocation();

    String getModuleURI();

    String getOutlineNumber();

    long getPlannedEnd();

    long getPlannedStart();

    String getPreviousStatus();

    String getPriority();

    String getRemainingEstimate();

    String getResolution();

    long getResolvedOn();

    String getSeverity();

    String getStatus();

    long getTimePoint();

    String getTimeSpent();

    String getTitle();

    String getUri();

    boolean isUnresolvable();

    String getItemType();

    long getUpdated();

    String[] getPlannedInURIs();

    String[] getPlanningConstraints();

    String[] getHyperlinks();

    IProject getProject();

    IUser[] getAssignee();

    IUser getAuthor();

    IApproval[] getApprovals();

    IAttachment[] getAttachments();

    ICategory[] getCategories();

    IComment[] getComments();

    IWorkRecord[] getWorkRecords();

    ICustom[] getCustomFields();

    IRevision[] getLinkedRevisions();

    IRevision[] getLinkedRevisionsDerived();

    IPolarionArtifact[] getLinkedWorkItems();

    IPolarionArtifact[] getLinkedWorkItemsDerived();

    IPolarionArtifact[] getExternallyLinkedWorkItems();

    Map<String, Object> asJSON();
}
