/*
 * Presents a work item stored in a design-space Instance as an IPolarionArtifact. Scalar getters
 * read one named property at a time through accessString, accessDateString or accessBoolean, which
 * fall back to null, 0 or false. Relation getters read a list property and turn each element
 * Instance into an artifact through IPolarionService.get, keyed by "id", "serviceId" or, for the
 * project, "name". Both the service and the instance are transient, so after deserialization
 * injectArtifactService must run before the getters return data. asJSON combines all of this into
 * one map and nests the asJSON maps of related artifacts.
 */
package at.jku.designspace.sdk.polarion.polarionapi.implementations;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;

import at.jku.designspace.sdk.polarion.clientservice.interfaces.IPolarionService;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IApproval;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IAttachment;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.ICategory;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IComment;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.ICustom;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IPolarionArtifact;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IProject;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IRevision;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IWorkRecord;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.ListProperty;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PolarionArtifact implements IPolarionArtifact {

    /**
     * Built as an anonymous HashSet subclass filled by an instance initializer block. It is public
     * and mutable, and this class never reads it.
     */
    public static final HashSet<String> INSTANCE_TYPE_NAMES = new HashSet<>() {{
        add("polarion_work_item");
        add("polarion_change_request");
        add("polarion_epic");
        add("polarion_issue");
        add("polarion_release");
        add("polarion_requirement");
        add("polarion_task");
        add("polarion_test_case");
    }};

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    /**
     * Used only by getProject and the relation getters to resolve related instances. It is also
     * refilled by injectArtifactService.
     */
    private transient IPolarionService artifactService;
    private transient Instance instance;

    public PolarionArtifact(Instance instance, IPolarionService artifactService) {
        this.instance = instance;
        this.artifactService = artifactService;
        // The "serviceId" property must be present with a non-null value. The identifier uses the
        // simple interface name, while artifactType below uses the fully qualified name.
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("serviceId").value.toString(), IPolarionArtifact.class.getSimpleName());
        this.artifactType = new ArtifactType(IPolarionArtifact.class.getName());
    }

    public Instance getInstance() {
        return instance;
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return this.artifactIdentifier;
    }

    public ResourceLink convertToResourceLink() {
        // getLocation() fills both the second and the last argument, so either one is null when
        // the instance or its "location" property is missing.
        return new ResourceLink("polarion_workitem", getLocation(),"","","text/xml", getLocation());
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        this.artifactService = (IPolarionService) iArtifactService;
        // Looks up by the identifier id, which holds the serviceId value read in the constructor.
        // If nothing is found, the old instance is kept.
        var instance_ = this.artifactService.getInstance(this.artifactIdentifier.getId());
        if(instance_.isPresent()){
            this.instance = instance_.get();
        }
    }

    public ArtifactType getType() {
        return artifactType;
    }

    public boolean isRemovedAtOrigin() {
        return false;
    }

    @Override
    public long getCreated() {
        // Stored as a numeric string and parsed by accessDateString; 0 means the instance or the
        // property is missing.
        return accessDateString("created");
    }

    @Override
    public String getDescription() {
        return accessString("description");
    }

    @Override
    public long getDueDate() {
       return accessDateString("dueDate");
    }

    @Override
    public String getId() {
        // Read from the instance again, not from artifactIdentifier. So it returns null while the
        // instance is null, even though the identifier still holds the id.
        return accessString("serviceId");
    }

    @Override
    public String getInitialEstimate() {
        return accessString("initialEstimate");
    }

    @Override
    public String getLocation() {
        return accessString("location");
    }

    @Override
    public String getModuleURI() {
        return accessString("moduleURI");
    }

    @Override
    public String getOutlineNumber() {
        return accessString("outlineNumber");
    }

    @Override
    public long getPlannedEnd() {
        return accessDateString("plannedEnd");
    }

    @Override
    public long getPlannedStart() {
        return accessDateString("plannedStart");
    }

    @Override
    public String getPreviousStatus() {
        return accessString("previousStatus");
    }

    @Override
    public String getPriority() {
        return accessString("priority");
    }

    @Override
    public String getRemainingEstimate() {
        return accessString("remainingEstimate");
    }

    @Override
    public String getResolution() {
        return accessString("resolution");
    }

    @Override
    public long getResolvedOn() {
        return accessDateString("resolvedOn");
    }

    @Override
    public String getSeverity() {
        return accessString("severity");
    }

    @Override
    public String getStatus() {
        return accessString("status");
    }

    @Override
    public long getTimePoint() {
        return accessDateString("timePoint");
    }

    @Override
    public String getTimeSpent() {
        return accessString("timeSpent");
    }

    @Override
    public String getTitle() {
        return accessString("title");
    }

    @Override
    public String getUri() {
       return accessString("uri");
    }

    @Override
    public boolean isUnresolvable() {
        return accessBoolean("unresolvable");
    }

    @Override
    public String getItemType() {
        return accessString("itemType");
    }

    @Override
    public long getUpdated() {
        return accessDateString("updated");
    }

    @Override
    public String[] getPlannedInURIs() {
        // Always empty, whatever the instance holds; getPlanningConstraints does the same.
        return new String[0];
    }

    @Override
    public String[] getPlanningConstraints() {
        return new String[0];
    }

    @Override
    public String[] getHyperlinks() {
        // Unlike the other list getters, this one returns null, not an empty array, when the
        // instance or the list is missing. Each element is converted with toString, so it need not
        // be a String.
        String[] hyperlinks = null;
        if(this.instance != null){
            ListProperty listProperty = this.instance.propertyAsList("hyperlinks");
            if(listProperty != null && listProperty.value != null) {
                List list = listProperty.get();
                hyperlinks = new String[list.size()];
                for(int i = 0; i < list.size(); i++){
                    hyperlinks[i] = list.get(i).toString();
                }
            }
        }
        return hyperlinks;
    }

    @Override
    public IProject getProject() {
        if(this.instance != null){
            // Resolved through the service keyed by "name". Returns null when the project value is
            // null or the service finds no artifact.
            Property property = this.instance.property("project");
            if(property.value != null) {
                Instance instance = (Instance) property.value;
                var artifact_ = artifactService.get(instance, "name");
                if (artifact_.isPresent()) {
                    return (IProject) artifact_.get();
                }
            }
        }
        return null;
    }

    @Override
    public IApproval[] getApprovals() {
        if(this.instance != null){
            ListProperty listProperty = this.instance.propertyAsList("approvals");
            if(listProperty != null && listProperty.get() != null) {
                List list  = listProperty.get();
                // The array is sized from the whole list, and a slot stays null when the service
                // cannot resolve that element. For example, three approvals with the middle one
                // unresolved give [a, null, c]; asJSON later drops the null.
                IApproval[] approvals = new IApproval[listProperty.size()];

                for(int i = 0; i < approvals.length; i++) {
                    Instance instance = (Instance) list.get(i);
                    // Every element must be an Instance, or the cast above throws. Approvals,
                    // attachments, categories, comments, work records and revisions are all
                    // resolved by their "id" property.
                    var artifact_ = artifactService.get(instance, "id");
                    if (artifact_.isPresent()) {
                        approvals[i] = (IApproval) artifact_.get();
                    }
                }
                return approvals;
            }
        }
        return new IApproval[0];
    }

    @Override
    public IAttachment[] getAttachments() {
        if(this.instance != null){
            ListProperty listProperty = this.instance.propertyAsList("attachments");
            if(listProperty != null && listProperty.get() != null) {
                List list  = listProperty.get();
                // Same shape as getApprovals: an unresolved element leaves a null slot, and a
                // missing list gives an empty array.
                IAttachment[] attachments = new IAttachment[listProperty.size()];

                for(int i = 0; i < attachments.length; i++) {
                    Instance instance = (Instance) list.get(i);
                    var artifact_ = artifactService.get(instance, "id");
                    if (artifact_.isPresent()) {
                        attachments[i] = (IAttachment) artifact_.get();
                    }
                }
                return attachments;
            }
        }
        return new IAttachment[0];
    }

    @Override
    public ICategory[] getCategories() {
        if(this.instance != null) {
            ListProperty listProperty = this.instance.propertyAsList("categories");
            if (listProperty != null && listProperty.get() != null) {
                List list = listProperty.get();
                // Same null-slot rule as the other relation getters; the cast below needs the
                // resolved artifact to be an ICategory.
                ICategory[] categories = new ICategory[listProperty.size()];

                for (int i = 0; i < categories.length; i++) {
                    Instance instance = (Instance) list.get(i);
                    var artifact_ = artifactService.get(instance, "id");
                    if (artifact_.isPresent()) {
                        categories[i] = (ICategory) artifact_.get();
                    }
                }
                return categories;
            }
        }
        return new ICategory[0];
    }

    @Override
    public IComment[] getComments() {
        if(this.instance != null) {
            ListProperty listProperty = this.instance.propertyAsList("comments");
            if (listProperty != null && listProperty.get() != null) {
                List list = listProperty.get();
                // Follows the same lookup and null-slot rule as getApprovals, for the "comments"
                // list.
                IComment[] comments = new IComment[listProperty.size()];

                for (int i = 0; i < comments.length; i++) {
                    Instance instance = (Instance) list.get(i);
                    var artifact_ = artifactService.get(instance, "id");
                    if (artifact_.isPresent()) {
                        comments[i] = (IComment) artifact_.get();
                    }
                }
                return comments;
            }
        }
        return new IComment[0];
    }

    @Override
    public IWorkRecord[] getWorkRecords() {
        if(this.instance != null){
            ListProperty listProperty = this.instance.propertyAsList("workRecords");
            if(listProperty != null && listProperty.get() != null) {
                List list  = listProperty.get();
                // Follows the same lookup and null-slot rule, for the "workRecords" list.
                IWorkRecord[] workRecords = new IWorkRecord[listProperty.size()];

                for(int i = 0; i < workRecords.length; i++) {
                    Instance instance = (Instance) list.get(i);
                    var artifact_ = artifactService.get(instance, "id");
                    if (artifact_.isPresent()) {
                        workRecords[i] = (IWorkRecord) artifact_.get();
                    }
                }
                return workRecords;
            }
        }
        return new IWorkRecord[0];
    }

    @Override
    public ICustom[] getCustomFields() {
        if(this.instance != null){
            ListProperty listProperty = this.instance.propertyAsList("customFields");
            if(listProperty != null && listProperty.get() != null) {
                List list  = listProperty.get();
                // These are built directly from each element's "key" and "value" properties,
                // without the service, so every slot is filled. Both properties must exist, and
                // their values must be Strings or null.
                ICustom[] customFields = new ICustom[list.size()];

                for(int i = 0; i < customFields.length; i++) {
                    Instance instance = (Instance) list.get(i);
                    String key = (String)(instance.property("key").value);
                    String value = (String)(instance.property("value").value);
                    customFields[i] = new PolarionCustom(key, value);
                }
                return customFields;
            }
        }
        return new ICustom[0];
    }

    @Override
    public IRevision[] getLinkedRevisions() {
        if(this.instance != null){
            ListProperty listProperty = this.instance.propertyAsList("linkedRevisions");
            if(listProperty != null && listProperty.get() != null) {
                List list  = listProperty.get();
                // Reads "linkedRevisions"; "linkedRevisionsDerived" below is handled the same way
                // in a separate list.
                IRevision[] revisions = new IRevision[listProperty.size()];

                for(int i = 0; i < revisions.length; i++) {
                    Instance instance = (Instance) list.get(i);
                    var artifact_ = artifactService.get(instance, "id");
                    if (artifact_.isPresent()) {
                        revisions[i] = (IRevision) artifact_.get();
                    }
                }
                return revisions;
            }
        }
        return new IRevision[0];
    }

    @Override
    public IRevision[] getLinkedRevisionsDerived() {
        if(this.instance != null){
            ListProperty listProperty = this.instance.propertyAsList("linkedRevisionsDerived");
            if(listProperty != null && listProperty.get() != null) {
                List list  = listProperty.get();
                // Separate from getLinkedRevisions only in the property it reads. An unresolved
                // entry again leaves a null slot.
                IRevision[] revisions = new IRevision[listProperty.size()];

                for(int i = 0; i < revisions.length; i++) {
                    Instance instance = (Instance) list.get(i);
                    var artifact_ = artifactService.get(instance, "id");
                    if (artifact_.isPresent()) {
                        revisions[i] = (IRevision) artifact_.get();
                    }
                }
                return revisions;
            }
        }
        return new IRevision[0];
    }

    @Override
    public IPolarionArtifact[] getLinkedWorkItems() {
        if(this.instance != null){
            ListProperty listProperty = this.instance.propertyAsList("linkedItems");
            if(listProperty != null && listProperty.get() != null) {
                List list  = listProperty.get();
                // Linked work items are resolved by "serviceId", the same property this class uses
                // for its own identifier.
                IPolarionArtifact[] linkedWorkItems = new IPolarionArtifact[list.size()];

                for(int i = 0; i < list.size(); i++) {
                    Instance instance = (Instance) list.get(i);
                    var polarionArtifact_ = artifactService.get(instance,"serviceId");
                    if (polarionArtifact_.isPresent()) {
                        linkedWorkItems[i] = (IPolarionArtifact) polarionArtifact_.get();
                    }
                }
                return linkedWorkItems;
            }
        }
        return new IPolarionArtifact[0];
    }

    @Override
    public IPolarionArtifact[] getLinkedWorkItemsDerived() {
        if(this.instance != null){
            ListProperty listProperty = this.instance.propertyAsList("linkedItemsDerived");
            if(listProperty != null && listProperty.get() != null) {
                List list  = listProperty.get();
                // Same lookup as getLinkedWorkItems, but over the "linkedItemsDerived" list.
                IPolarionArtifact[] linkedWorkItems = new IPolarionArtifact[list.size()];

                for(int i = 0; i < list.size(); i++) {
                    Instance instance = (Instance) list.get(i);
                    var polarionArtifact_ = artifactService.get(instance,"serviceId");
                    if (polarionArtifact_.isPresent()) {
                        linkedWorkItems[i] = (IPolarionArtifact) polarionArtifact_.get();
                    }
                }
                return linkedWorkItems;
            }
        }
        return new IPolarionArtifact[0];
    }

    @Override
    public IPolarionArtifact[] getExternallyLinkedWorkItems() {
        if(this.instance != null){
            ListProperty listProperty = this.instance.propertyAsList("externallyLinkedItems");
            if(listProperty != null && listProperty.get() != null) {
                List list  = listProperty.get();
                // Same lookup as getLinkedWorkItems, but over the "externallyLinkedItems" list.
                IPolarionArtifact[] externallyLinkedWorkItems = new IPolarionArtifact[list.size()];

                for(int i = 0; i < list.size(); i++) {
                    Instance instance = (Instance) list.get(i);
                    var polarionArtifact_ = artifactService.get(instance, "serviceId");
                    if (polarionArtifact_.isPresent()) {
                        externallyLinkedWorkItems[i] = (IPolarionArtifact) polarionArtifact_.get();
                    }
                }
                return externallyLinkedWorkItems;
            }
        }
        return new IPolarionArtifact[0];
    }

    /**
     * Always null: this artifact reports no parent.
     */
    public IArtifact getParentArtifact() {
        return null;
    }

    /**
     * Does nothing, so isRemovedAtOrigin keeps returning false after it is called.
     */
    public void setRemovedAtOriginFlag() {

    }

    /**
     * Dates go out as longs, with 0 when absent. Every collection key is added only when its list
     * is non-empty, so a missing key means an empty list. A project that does not resolve leaves
     * its key absent, and entries that did not resolve are left out of their lists.
     */
    @Override
    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();

        properties.put("id", this.getId());
        properties.put("title", this.getTitle());
        properties.put("created", this.getCreated());
        // The location is stored under the key "located", not "location".
        properties.put("located", this.getLocation());
        properties.put("description", this.getDescription());
        // The item type is stored under the key "type".
        properties.put("type", this.getItemType());
        properties.put("priority", this.getPriority());
        properties.put("status", this.getStatus());
        properties.put("initialEstimate", this.getInitialEstimate());
        properties.put("timeSpent", this.getTimeSpent());
        // Only timePoint, resolvedOn, dueDate and created are exported. Updated, plannedStart and
        // plannedEnd are not.
        properties.put("timePoint", this.getTimePoint());
        properties.put("resolvedOn", this.getResolvedOn());
        properties.put("dueDate", this.getDueDate());
        var project = this.getProject();
        if(project != null){
            // The project is nested as its full asJSON map rather than as an id.
            properties.put("project", project.asJSON());
        }

        var linkedRevisions = this.getLinkedRevisions();
        if(linkedRevisions.length > 0){
            ArrayList<Map<String, Object>> linkedRevisionsList = new ArrayList<>();
            for(var revision : linkedRevisions){
                if(revision != null){
                    linkedRevisionsList.add(revision.asJSON());
                }
            }
            properties.put("linkedRevisions", linkedRevisionsList);
        }

        var linkedRevisionsDerived = this.getLinkedRevisionsDerived();
        if(linkedRevisionsDerived.length > 0){
            ArrayList<Map<String, Object>> linkedRevisionsDerivedList = new ArrayList<>();
            for(var revision : linkedRevisionsDerived){
                if(revision != null){
                    linkedRevisionsDerivedList.add(revision.asJSON());
                }
            }
            // This key starts with a capital L, unlike "linkedRevisions", so consumers must use
            // this exact spelling.
            properties.put("LinkedRevisionsDerived", linkedRevisionsDerivedList);
        }

        var linkedWorkItems = this.getLinkedWorkItems();
        if(linkedWorkItems.length > 0){
            ArrayList<String> linkedWorkItemsList = new ArrayList<>();
            for(var item : linkedWorkItems){
                if(item != null){
                    // Work items go in only as their ids, not as nested maps. If two items link to
                    // each other, nesting their full asJSON would recurse without end.
                    linkedWorkItemsList.add(item.getId());
                }
            }
            properties.put("linkedWorkItems", linkedWorkItemsList);
        }

        var linkedWorkItemsDerived = this.getLinkedWorkItemsDerived();
        if(linkedWorkItemsDerived.length > 0){
            ArrayList<String> linkedWorkItemsDerivedList = new ArrayList<>();
            for(var item : linkedWorkItemsDerived){
                if(item != null){
                    linkedWorkItemsDerivedList.add(item.getId());
                }
            }
            properties.put("linkedWorkItemsDerived", linkedWorkItemsDerivedList);
        }

        var externallyLinkedWorkItems = this.getExternallyLinkedWorkItems();
        if(externallyLinkedWorkItems.length > 0){
            ArrayList<String> externallyLinkedWorkItemsList = new ArrayList<>();
            for(var item : externallyLinkedWorkItems){
                if(item != null){
                    // If a resolved item has lost its instance, getId returns null, and that null
                    // is still added to the list.
                    externallyLinkedWorkItemsList.add(item.getId());
                }
            }
            properties.put("externallyLinkedWorkItems", externallyLinkedWorkItemsList);
        }

        var approvals = this.getApprovals();
        if(approvals.length > 0){
            ArrayList<Map<String, Object>> approvalList = new ArrayList<>();
            for(var approval : approvals){
                if(approval != null){
                    // Each approval contributes the map built by its own asJSON.
                    approvalList.add(approval.asJSON());
                }
            }
            properties.put("approvals", approvalList);
        }

        var attachments = this.getAttachments();
        if(attachments.length > 0){
            ArrayList<Map<String, Object>> attachmentList = new ArrayList<>();
            for(var attachment : attachments){
                if(attachment != null){
                    attachmentList.add(attachment.asJSON());
                }
            }
            properties.put("attachments", attachmentList);
        }

        var categories = this.getCategories();
        if(categories.length > 0){
            ArrayList<Map<String, Object>> categoryList = new ArrayList<>();
            for(var category : categories){
                if(category != null){
                    // Categories, comments and work records follow the same pattern as approvals:
                    // nulls are skipped, and the key is added only when the source array is
                    // non-empty.
                    categoryList.add(category.asJSON());
                }
            }
            properties.put("categories", categoryList);
        }

        var comments = this.getComments();
        if(comments.length > 0){
            ArrayList<Map<String, Object>> commentList = new ArrayList<>();
            for(var comment : comments){
                if(comment != null){
                    commentList.add(comment.asJSON());
                }
            }
            properties.put("comments", commentList);
        }

        var workRecords = this.getWorkRecords();
        if(workRecords.length > 0){
            ArrayList<Map<String, Object>> workRecordList = new ArrayList<>();
            for(var workRecord : workRecords){
                if(workRecord != null){
                    workRecordList.add(workRecord.asJSON());
                }
            }
            properties.put("workRecords", workRecordList);
        }
        return properties;
    }

    private String accessString (String fieldName) {
        String value = null;
        if(this.instance != null) {
            Property property = this.instance.property(fieldName);
            if(property != null && property.value != null) {
                // A non-String property value fails this cast with ClassCastException.
                value = (String)property.value;
            }
        }
        return value;
    }

    private long accessDateString(String fieldName) {
        if(this.instance != null) {
            Property property = this.instance.property(fieldName);
            if(property != null && property.value != null) {
                // The value must be a String holding a decimal long, for example "12345" becomes
                // 12345. Any other text throws NumberFormatException, and a non-String value
                // throws ClassCastException.
                String longTime = (String)property.value;
                return Long.parseLong(longTime);
            }
        }
        return 0;
    }

    private boolean accessBoolean (String fieldName) {
        boolean value = false;
        if(this.instance != null) {
            Property property = this.instance.property(fieldName);
            if(property != null && property.value != null) {
                // The value is unboxed from Boolean, so a value of any other type throws
                // ClassCastException.
                value = (boolean)property.value;
            }
        }
        return value;
    }

    private String getIdFromURI(String uri){
        String id = "";
        // Returns the text between the first and second "}". For example, "abc}XY-1" gives "XY-1",
        // and "a}b}c" gives "b". A URI without "}", or ending at its first "}", throws
        // ArrayIndexOutOfBoundsException, because split drops trailing empty strings.
        String[] splits = uri.split("}");
        id = splits[1];
        return id;
    }
}
