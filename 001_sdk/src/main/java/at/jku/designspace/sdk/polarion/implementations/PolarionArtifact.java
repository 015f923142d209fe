/*
 * Wraps one design-space Instance as an IPolarionArtifact by reading its named properties on
 * demand rather than copying them into fields. Plain scalar fields go through the three private
 * access helpers, which return null, 0 or false when the instance or property is missing.
 * Reference-valued properties are turned into wrapper objects through the instance service's
 * cache: each nested Instance is keyed by its id (or serviceId for linked work items), looked up
 * with searchInCache, and created and stored with putIntoCache only on a miss. asJSON walks all
 * these getters to build a nested map. The instance and service are transient, and
 * injectArtifactService reattaches them by identifier.
 */
package at.jku.designspace.sdk.polarion.implementations;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;

import at.jku.designspace.sdk.clientservice.IInstanceWrapper;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.polarion.interfaces.IApproval;
import at.jku.designspace.sdk.polarion.interfaces.IAttachment;
import at.jku.designspace.sdk.polarion.interfaces.ICategory;
import at.jku.designspace.sdk.polarion.interfaces.IComment;
import at.jku.designspace.sdk.polarion.interfaces.ICustom;
import at.jku.designspace.sdk.polarion.interfaces.IPolarionArtifact;
import at.jku.designspace.sdk.polarion.interfaces.IProject;
import at.jku.designspace.sdk.polarion.interfaces.IRevision;
import at.jku.designspace.sdk.polarion.interfaces.IUser;
import at.jku.designspace.sdk.polarion.interfaces.IWorkRecord;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.ListProperty;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Stateless beyond the backing Instance and service: every getter rereads the Instance, so changes
 * to the Instance show up on the next call without any refresh step.
 */
public class PolarionArtifact implements IPolarionArtifact, IInstanceWrapper {

    /**
     * Eight instance type names kept in a public, mutable set built with double-brace
     * initialization, which makes it an anonymous HashSet subclass; any code can add or remove
     * names at run time.
     */
    public static final HashSet<String> INSTANCE_TYPE_NAMES = new HashSet<String>() {{
        add("polarion_work_item");
        add("polarion_change_request");
        add("polarion_epic");
        add("polarion_issue");
        add("polarion_release");
        add("polarion_requirement");
        add("polarion_task");
        add("polarion_test_case");
    }};

    /**
     * Built once in the constructor from the serviceId property; equals and hashCode depend on it,
     * so it must not change while the object sits in a hash-based collection.
     */
    private ArtifactIdentifier artifactIdentifier;

    private ArtifactType artifactType;

    /**
     * Transient, so it is skipped by serialization that honours the modifier and is null after
     * deserialization until injectArtifactService runs; the linked-object getters call it without
     * a null check.
     */
    private transient IInstanceService<IPolarionArtifact> instanceService;

    /**
     * Transient for the same reason as the service; when null, every accessor falls back to its
     * empty result.
     */
    private transient Instance instance;

    /**
     * Precondition: the instance must have a serviceId property with a non-null value, otherwise
     * building the identifier fails with a NullPointerException.
     */
    public PolarionArtifact(Instance instance, IInstanceService<IPolarionArtifact> artifactService) {
        this.instance = instance;
        this.instanceService = artifactService;
        // The identifier's id is the serviceId text and its type is the interface's simple name,
        // so two wrappers of items with the same serviceId get equal identifiers.
        artifactIdentifier = new ArtifactIdentifier(instance.property("serviceId").value.toString(),
                IPolarionArtifact.class.getSimpleName());
        // Uses the fully qualified interface name, unlike the identifier above, which uses the
        // simple name.
        artifactType = new ArtifactType(IPolarionArtifact.class.getName());
    }

    @Override
    public Instance getInstance() {
        return this.instance;
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return this.artifactIdentifier;
    }

    /**
     * Reads location twice through getLocation, so the link holds null in both places when the
     * instance has no location; the other arguments are fixed strings.
     */
    public ResourceLink convertToResourceLink() {
        return new ResourceLink("polarion_workitem", getLocation(), "", "", "text/xml", getLocation());
    }

    /**
     * Reattaches this wrapper after it was rebuilt without its transient fields: stores the
     * service, then refetches the Instance by the identifier id.
     */
    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        // Unchecked cast; a service of another kind is accepted here and fails only when a method
        // of the expected type is used on it.
        this.instanceService = (IInstanceService<IPolarionArtifact>) iArtifactService;

        IInstanceService<IPolarionArtifact> polarionService = (IInstanceService<IPolarionArtifact>) iArtifactService;

        // When the lookup finds nothing, the old instance is kept, which is null after
        // deserialization, so every getter then returns its empty result.
        Optional<Instance> found = polarionService.getInstance(this.artifactIdentifier.getId());
        if (found.isPresent())
            this.instance = found.get();
    }

    public ArtifactType getType() {
        return this.artifactType;
    }

    /**
     * Returns false for every wrapper; setRemovedAtOriginFlag does not change it.
     */
    public boolean isRemovedAtOrigin() {
        return false;
    }

    @Override
    public long getCreated() {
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
        // Reads the same serviceId property that the identifier was built from in the constructor.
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

    /**
     * Returns null when the instance or its project property is missing; otherwise returns the
     * cached wrapper for the project name, creating and caching one on first use.
     */
    @Override
    public IProject getProject() {
        if (this.instance != null && this.instance.hasProperty("project")) {
            Property project = instance.property("project");
            // Assumes the project property holds an Instance with a String name property; any
            // other value type throws ClassCastException.
            Instance p = (Instance) project.value;
            String name = (String) p.property("name").get();
            // The cache key is the project name, not an id, and the cache is shared with users,
            // approvals and the other kinds, so a name equal to another object's id returns that
            // object and the cast below fails.
            Optional<IArtifact> pro = this.instanceService.searchInCache(name);
            if (pro.isPresent())
                return (IProject) pro.get();
            else {
                // Reached only when the first check already found the Optional empty, so the new
                // wrapper below is always created on this path.
                if (pro.isPresent()) {
                    return (IProject) pro.get();
                } else {
                    // Built without the service, unlike linked revisions and work items; a second
                    // call finds it in the cache and returns the same object.
                    PolarionProject proj = new PolarionProject(p);
                    this.instanceService.putIntoCache(name, proj);
                    return proj;
                }
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty array, when the instance, the property or its value is missing,
     * so callers must check for null before reading the length.
     */
    @Override
    public String[] getHyperlinks() {
        String[] data = null;
        if (this.instance != null && this.instance.hasProperty("hyperlinks")) {
            ListProperty hyperlinks = instance.propertyAsList("hyperlinks");
            // Checks the raw value field, while the other list getters check get(); each element
            // is turned into text with toString, so non-string entries are also accepted.
            if (hyperlinks.value != null) {
                List<Object> found = hyperlinks.get();
                data = new String[found.size()];
                for (int i = 0; i < found.size(); i++) {
                    data[i] = found.get(i).toString();
                }
            }
        }
        return data;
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

    /**
     * Always returns an empty array, whatever the instance holds.
     */
    @Override
    public String[] getPlannedInURIs() {
        return new String[0];
    }

    @Override
    public String[] getPlanningConstraints() {
        return new String[0];
    }

    /**
     * Returns false both for a stored false and for a missing property, so callers cannot tell the
     * two apart.
     */
    @Override
    public boolean isUnresolvable() {
        return accessBoolean("unresolvable");
    }

    @Override
    public String getItemType() {
        return accessString("itemType");
    }

    /**
     * Resolves each assignee Instance to a cached user wrapper keyed by its id; the result is
     * empty when the instance, the property or its list is missing.
     */
    @Override
    public IUser[] getAssignee() {
        if (this.instance != null && this.instance.hasProperty("assignee")) {
            ListProperty assignees = this.instance.propertyAsList("assignee");
            // A list that exists but is empty gives a zero-length array here, the same as a
            // missing property.
            if (assignees.get() != null) {
                List<Object> assigneesObj = assignees.get();
                // The array length comes from the property size while elements come from the list
                // returned by get(); the loop indexes that list, so both must report the same
                // count.
                IUser[] users = new IUser[(int) assignees.size()];
                for (int i = 0; i < users.length; i++) {
                    Instance assignedto = (Instance) assigneesObj.get(i);
                    // Each element must be an Instance with a String id; a null id is still used
                    // as a cache key.
                    String id = (String) assignedto.property("id").get();
                    // A hit returns the object already cached, so repeated calls and other
                    // artifacts that share an assignee see the same user wrapper.
                    Optional<IArtifact> user = this.instanceService.searchInCache(id);
                    if (user.isPresent())
                        users[i] = (IUser) user.get();
                    else {
                        // On a miss the wrapper is stored before the next element is read, so a
                        // user listed twice in one list is built only once.
                        PolarionUser pUser = new PolarionUser(assignedto);
                        this.instanceService.putIntoCache(id, pUser);
                        users[i] = pUser;
                    }
                }
                return users;
            }
        }
        return new IUser[0];
    }

    /**
     * Same lookup as getProject but keyed by the author's id; returns null when the instance or
     * property is missing.
     */
    @Override
    public IUser getAuthor() {
        if (this.instance != null && this.instance.hasProperty("author")) {
            Property author = this.instance.property("author");
            // Assumes the author property holds a single Instance, not a list; any other value
            // type throws ClassCastException.
            Instance autho = (Instance) author.value;
            String id = (String) autho.property("id").get();
            Optional<IArtifact> user = this.instanceService.searchInCache(id);
            if (user.isPresent())
                return (IUser) user.get();
            else {
                if (user.isPresent()) {
                    return (IUser) user.get();
                } else {
                    PolarionUser pUser = new PolarionUser(autho);
                    this.instanceService.putIntoCache(id, pUser);
                    return pUser;
                }
            }
        }
        return null;
    }

    @Override
    public long getUpdated() {
        return accessDateString("updated");
    }

    /**
     * Same cache-backed conversion as getAssignee, producing approval wrappers from each
     * Instance's id.
     */
    @Override
    public IApproval[] getApprovals() {
        if (this.instance != null && this.instance.hasProperty("approvals")) {
            ListProperty approvals = this.instance.propertyAsList("approvals");
            if (approvals.get() != null) {
                List<Object> aprovalsObj = approvals.get();
                IApproval[] apprs = new IApproval[(int) approvals.size()];
                for (int i = 0; i < apprs.length; i++) {
                    Instance approvedBy = (Instance) aprovalsObj.get(i);
                    // The approval id shares the one cache with users and other kinds, and a hit
                    // is cast to IApproval, so ids must not clash across kinds.
                    String id = (String) approvedBy.property("id").get();
                    Optional<IArtifact> appr = this.instanceService.searchInCache(id);
                    if (appr.isPresent())
                        apprs[i] = (IApproval) appr.get();
                    else {
                        PolarionApproval pAppr = new PolarionApproval(approvedBy);
                        this.instanceService.putIntoCache(id, pAppr);
                        apprs[i] = pAppr;
                    }
                }
                return apprs;
            }
        }
        return new IApproval[0];
    }

    /**
     * Same cache-backed conversion as getAssignee, producing attachment wrappers keyed by each
     * attachment's id.
     */
    @Override
    public IAttachment[] getAttachments() {
        if (this.instance != null && this.instance.hasProperty("attachments")) {
            ListProperty attachments = this.instance.propertyAsList("attachments");
            if (attachments.get() != null) {
                List<Object> attachmentsObj = attachments.get();
                IAttachment[] atts = new IAttachment[(int) attachments.size()];
                for (int i = 0; i < atts.length; i++) {
                    Instance attachedTo = (Instance) attachmentsObj.get(i);
                    String id = (String) attachedTo.property("id").get();
                    Optional<IArtifact> attac = this.instanceService.searchInCache(id);
                    if (attac.isPresent())
                        atts[i] = (IAttachment) attac.get();
                    else {
                        PolarionAttachment pAttac = new PolarionAttachment(attachedTo);
                        this.instanceService.putIntoCache(id, pAttac);
                        atts[i] = pAttac;
                    }
                }
                return atts;
            }
        }
        return new IAttachment[0];
    }

    /**
     * Same cache-backed conversion as getAssignee, producing category wrappers keyed by each
     * category's id.
     */
    @Override
    public ICategory[] getCategories() {
        if (this.instance != null && this.instance.hasProperty("categories")) {
            ListProperty categories = this.instance.propertyAsList("categories");
            if (categories.get() != null) {
                List<Object> categoriesObj = categories.get();
                ICategory[] categorizationArr = new ICategory[(int) categories.size()];
                for (int i = 0; i < categorizationArr.length; i++) {
                    Instance category = (Instance) categoriesObj.get(i);
                    String id = (String) category.property("id").get();
                    Optional<IArtifact> categor = this.instanceService.searchInCache(id);
                    if (categor.isPresent())
                        categorizationArr[i] = (ICategory) categor.get();
                    else {
                        PolarionCategory pCatRel = new PolarionCategory(category);
                        this.instanceService.putIntoCache(id, pCatRel);
                        categorizationArr[i] = pCatRel;
                    }
                }
                return categorizationArr;
            }
        }

        return new ICategory[0];
    }

    /**
     * Same cache-backed conversion as getAssignee, producing comment wrappers keyed by each
     * comment's id.
     */
    @Override
    public IComment[] getComments() {
        if (this.instance != null && this.instance.hasProperty("comments")) {
            ListProperty comments = this.instance.propertyAsList("comments");
            if (comments.get() != null) {
                List<Object> commentsObj = comments.get();
                IComment[] commentsArr = new IComment[(int) comments.size()];
                for (int i = 0; i < commentsArr.length; i++) {
                    Instance category = (Instance) commentsObj.get(i);
                    String id = (String) category.property("id").get();
                    Optional<IArtifact> comment = this.instanceService.searchInCache(id);
                    if (comment.isPresent())
                        commentsArr[i] = (IComment) comment.get();
                    else {
                        PolarionComment pComment = new PolarionComment(category);
                        this.instanceService.putIntoCache(id, pComment);
                        commentsArr[i] = pComment;
                    }
                }
                return commentsArr;
            }
        }

        return new IComment[0];
    }

    /**
     * Same cache-backed conversion as getAssignee, producing work record wrappers keyed by each
     * record's id.
     */
    @Override
    public IWorkRecord[] getWorkRecords() {
        if (this.instance != null && this.instance.hasProperty("workRecords")) {
            ListProperty workRecords = this.instance.propertyAsList("workRecords");
            if (workRecords.get() != null) {
                List<Object> workRecordsObj = workRecords.get();
                IWorkRecord[] workRecordsArr = new IWorkRecord[(int) workRecords.size()];
                for (int i = 0; i < workRecordsArr.length; i++) {
                    Instance workRecord = (Instance) workRecordsObj.get(i);
                    String id = (String) workRecord.property("id").get();
                    Optional<IArtifact> workRecordSearch = this.instanceService.searchInCache(id);
                    if (workRecordSearch.isPresent())
                        workRecordsArr[i] = (IWorkRecord) workRecordSearch.get();
                    else {
                        PolarionWorkRecord pWorkRecord = new PolarionWorkRecord(workRecord);
                        this.instanceService.putIntoCache(id, pWorkRecord);
                        workRecordsArr[i] = pWorkRecord;
                    }
                }
                return workRecordsArr;
            }
        }

        return new IWorkRecord[0];
    }

    /**
     * Unlike the other list getters, it uses no cache: each call builds fresh key/value objects,
     * so repeated calls return distinct but equivalent objects.
     */
    @Override
    public ICustom[] getCustomFields() {
        if (this.instance != null && this.instance.hasProperty("customFields")) {
            ListProperty customFields = this.instance.propertyAsList("customFields");
            if (customFields.get() != null) {
                List<Object> customFieldsObj = customFields.get();
                // Sizes the array from the list itself rather than from the property size.
                ICustom[] customFieldsArr = new ICustom[customFieldsObj.size()];
                for (int i = 0; i < customFieldsArr.length; i++) {
                    Instance customFieldInstance = (Instance) customFieldsObj.get(i);
                    // Key and value are read through the value field and cast to String; a missing
                    // key or value property fails with NullPointerException.
                    String key = (String) customFieldInstance.property("key").value;
                    String value = (String) customFieldInstance.property("value").value;
                    customFieldsArr[i] = new PolarionCustom(key, value);
                }
                return customFieldsArr;
            }
        }

        return new ICustom[0];
    }

    /**
     * Cache-backed like getAssignee, but revision wrappers also receive this artifact's service so
     * they can resolve their own references.
     */
    @Override
    public IRevision[] getLinkedRevisions() {
        if (this.instance != null && this.instance.hasProperty("linkedRevisions")) {
            ListProperty linkedRevisions = this.instance.propertyAsList("linkedRevisions");
            if (linkedRevisions.get() != null) {
                List<Object> linkedRevisionsObj = linkedRevisions.get();
                IRevision[] linkedRevisionsArr = new IRevision[(int) linkedRevisions.size()];
                for (int i = 0; i < linkedRevisionsArr.length; i++) {
                    Instance linkedRevision = (Instance) linkedRevisionsObj.get(i);
                    String id = (String) linkedRevision.property("id").get();
                    Optional<IArtifact> linkedRevisionSearch = this.instanceService.searchInCache(id);
                    if (linkedRevisionSearch.isPresent())
                        linkedRevisionsArr[i] = (IRevision) linkedRevisionSearch.get();
                    else {
                        // The new revision shares this artifact's service and therefore the same
                        // cache.
                        PolarionRevision polarionRevision = new PolarionRevision(linkedRevision, this.instanceService);
                        this.instanceService.putIntoCache(id, polarionRevision);
                        linkedRevisionsArr[i] = polarionRevision;
                    }
                }
                return linkedRevisionsArr;
            }
        }
        return new IRevision[0];
    }

    /**
     * Same as getLinkedRevisions but reads the linkedRevisionsDerived property; both share cache
     * entries, so a revision in both lists resolves to one object.
     */
    @Override
    public IRevision[] getLinkedRevisionsDerived() {
        if (this.instance != null && this.instance.hasProperty("linkedRevisionsDerived")) {
            ListProperty linkedRevisions = this.instance.propertyAsList("linkedRevisionsDerived");
            if (linkedRevisions.get() != null) {
                List<Object> linkedRevisionsObj = linkedRevisions.get();
                IRevision[] linkedRevisionsArr = new IRevision[(int) linkedRevisions.size()];
                for (int i = 0; i < linkedRevisionsArr.length; i++) {
                    Instance linkedRevision = (Instance) linkedRevisionsObj.get(i);
                    String id = (String) linkedRevision.property("id").get();
                    Optional<IArtifact> linkedRevisionSearch = this.instanceService.searchInCache(id);
                    if (linkedRevisionSearch.isPresent())
                        linkedRevisionsArr[i] = (IRevision) linkedRevisionSearch.get();
                    else {
                        PolarionRevision polarionRevision = new PolarionRevision(linkedRevision, this.instanceService);
                        this.instanceService.putIntoCache(id, polarionRevision);
                        linkedRevisionsArr[i] = polarionRevision;
                    }
                }
                return linkedRevisionsArr;
            }
        }
        return new IRevision[0];
    }

    /**
     * Resolves linked items to PolarionArtifact wrappers; the cache key is serviceId, matching the
     * id that the new wrapper's constructor puts in its identifier.
     */
    @Override
    public IPolarionArtifact[] getLinkedWorkItems() {
        if (this.instance != null && this.instance.hasProperty("linkedItems")) {
            ListProperty linkedItems = this.instance.propertyAsList("linkedItems");
            if (linkedItems.get() != null) {
                List<Object> linkedWorkItemsObj = linkedItems.get();
                IPolarionArtifact[] workItems = new IPolarionArtifact[linkedWorkItemsObj.size()];
                for (int i = 0; i < linkedWorkItemsObj.size(); i++) {
                    Instance linkedWorkItem = (Instance) linkedWorkItemsObj.get(i);
                    // Uses serviceId, not id, because the constructor below reads that property
                    // and would fail without it.
                    String id = (String) linkedWorkItem.property("serviceId").get();
                    Optional<IArtifact> linkedWorkItemSearch = this.instanceService.searchInCache(id);
                    if (linkedWorkItemSearch.isPresent())
                        workItems[i] = (IPolarionArtifact) linkedWorkItemSearch.get();
                    else {
                        // The new wrapper shares this service, so navigating through linked items
                        // reuses wrappers already cached by earlier calls.
                        PolarionArtifact pArtifact = new PolarionArtifact(linkedWorkItem, this.instanceService);
                        this.instanceService.putIntoCache(id, pArtifact);
                        workItems[i] = pArtifact;
                    }
                }
                return workItems;
            }
        }
        return new IPolarionArtifact[0];
    }

    /**
     * Same as getLinkedWorkItems but reads the linkedItemsDerived property.
     */
    @Override
    public IPolarionArtifact[] getLinkedWorkItemsDerived() {
        if (this.instance != null && this.instance.hasProperty("linkedItemsDerived")) {
            ListProperty linkedItems = this.instance.propertyAsList("linkedItemsDerived");
            if (linkedItems.get() != null) {
                List<Object> linkedWorkItemsObj = linkedItems.get();
                IPolarionArtifact[] workItems = new IPolarionArtifact[linkedWorkItemsObj.size()];
                for (int i = 0; i < linkedWorkItemsObj.size(); i++) {
                    Instance linkedWorkItem = (Instance) linkedWorkItemsObj.get(i);
                    String id = (String) linkedWorkItem.property("serviceId").get();
                    Optional<IArtifact> linkedWorkItemSearch = this.instanceService.searchInCache(id);
                    if (linkedWorkItemSearch.isPresent())
                        workItems[i] = (IPolarionArtifact) linkedWorkItemSearch.get();
                    else {
                        PolarionArtifact pArtifact = new PolarionArtifact(linkedWorkItem, this.instanceService);
                        this.instanceService.putIntoCache(id, pArtifact);
                        workItems[i] = pArtifact;
                    }
                }
                return workItems;
            }
        }
        return new IPolarionArtifact[0];
    }

    /**
     * Same as getLinkedWorkItems but reads the externallyLinkedItems property.
     */
    @Override
    public IPolarionArtifact[] getExternallyLinkedWorkItems() {
        if (this.instance != null && this.instance.hasProperty("externallyLinkedItems")) {
            ListProperty linkedItems = this.instance.propertyAsList("externallyLinkedItems");
            if (linkedItems.get() != null) {
                List<Object> linkedWorkItemsObj = linkedItems.get();
                IPolarionArtifact[] workItems = new IPolarionArtifact[linkedWorkItemsObj.size()];
                for (int i = 0; i < linkedWorkItemsObj.size(); i++) {
                    Instance linkedWorkItem = (Instance) linkedWorkItemsObj.get(i);
                    String id = (String) linkedWorkItem.property("serviceId").get();
                    Optional<IArtifact> linkedWorkItemSearch = this.instanceService.searchInCache(id);
                    if (linkedWorkItemSearch.isPresent())
                        workItems[i] = (IPolarionArtifact) linkedWorkItemSearch.get();
                    else {
                        PolarionArtifact pArtifact = new PolarionArtifact(linkedWorkItem, this.instanceService);
                        this.instanceService.putIntoCache(id, pArtifact);
                        workItems[i] = pArtifact;
                    }
                }
                return workItems;
            }
        }
        return new IPolarionArtifact[0];
    }

    /**
     * Returns null for every wrapper, so callers see no parent artifact.
     */
    public IArtifact getParentArtifact() {
        return null;
    }

    public void setRemovedAtOriginFlag() {

    }

    /**
     * Builds a map in which scalar fields are always present (null text, 0 dates), while project,
     * author and every list appear only when present or non-empty.
     */
    @Override
    public Map<String, Object> asJSON() {
        // A new HashMap on each call, so key order is not fixed and the caller owns the result.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", getId());
        properties.put("title", getTitle());
        // Dates go in as epoch-millisecond longs, with 0 for a missing date rather than null.
        properties.put("created", getCreated());
        // The key is "located" and the next ones use "type" for itemType, so key names differ from
        // the getter names.
        properties.put("located", getLocation());
        properties.put("description", getDescription());
        properties.put("type", getItemType());
        properties.put("priority", getPriority());
        properties.put("status", getStatus());
        properties.put("initialEstimate", getInitialEstimate());
        properties.put("timeSpent", getTimeSpent());
        properties.put("timePoint", getTimePoint());
        properties.put("resolvedOn", getResolvedOn());
        properties.put("dueDate", getDueDate());

        // Nested objects are embedded through their own asJSON, so the output is a tree of maps.
        IProject project = getProject();
        if (project != null)
            properties.put("project", project.asJSON());

        IUser author = getAuthor();
        if (author != null)
            properties.put("author", author.asJSON());

        // Each getter here creates and caches wrappers on first use, so the first asJSON call can
        // fill the shared cache.
        IUser[] users = getAssignee();
        if (users.length > 0) {
            List<Map<String, Object>> assignees = new ArrayList<>();
            for (IUser user : users) {
                assignees.add(user.asJSON());
            }
            properties.put("assignee", assignees);
        }

        IRevision[] linkedRevisions = getLinkedRevisions();
        if (linkedRevisions.length > 0) {
            List<Map<String, Object>> linkedRevisionsList = new ArrayList<>();
            for (IRevision rev : linkedRevisions) {
                linkedRevisionsList.add(rev.asJSON());
            }
            properties.put("linkedRevisions", linkedRevisionsList);
        }

        IRevision[] LinkedRevisionsDerived = getLinkedRevisionsDerived();
        if (LinkedRevisionsDerived.length > 0) {
            List<Map<String, Object>> linkedRevisionsDerivedList = new ArrayList<>();
            for (IRevision rev : LinkedRevisionsDerived) {
                linkedRevisionsDerivedList.add(rev.asJSON());
            }
            // The key starts with a capital L, unlike every other list key in this map.
            properties.put("LinkedRevisionsDerived", linkedRevisionsDerivedList);
        }

        // Linked work items are added as ids only; embedding their asJSON would recurse, and two
        // items that link to each other would recurse without end.
        IPolarionArtifact[] linkedWorkItems = getLinkedWorkItems();
        if (linkedWorkItems.length > 0) {
            List<String> linkedWorkItemsList = new ArrayList<>();
            for (IPolarionArtifact artifact : linkedWorkItems) {
                linkedWorkItemsList.add(artifact.getId());
            }
            properties.put("linkedWorkItems", linkedWorkItemsList);
        }

        IPolarionArtifact[] linkedWorkItemsDerived = getLinkedWorkItemsDerived();
        if (linkedWorkItemsDerived.length > 0) {
            List<String> linkedWorkItemsDerivedList = new ArrayList<>();
            for (IPolarionArtifact artifact : linkedWorkItemsDerived) {
                linkedWorkItemsDerivedList.add(artifact.getId());
            }
            properties.put("linkedWorkItemsDerived", linkedWorkItemsDerivedList);
        }

        IPolarionArtifact[] externallyLinkedWorkItems = getExternallyLinkedWorkItems();
        if (externallyLinkedWorkItems.length > 0) {
            List<String> externallyLinkedWorkItemsList = new ArrayList<>();
            for (IPolarionArtifact artifact : externallyLinkedWorkItems) {
                externallyLinkedWorkItemsList.add(artifact.getId());
            }
            properties.put("externallyLinkedWorkItems", externallyLinkedWorkItemsList);
        }

        IApproval[] approvals = getApprovals();
        if (approvals.length > 0) {
            List<Map<String, Object>> approvalList = new ArrayList<>();
            for (IApproval approval : approvals) {
                approvalList.add(approval.asJSON());
            }
            properties.put("approvals", approvalList);
        }

        IAttachment[] attachments = getAttachments();
        if (attachments.length > 0) {
            List<Map<String, Object>> attachmentList = new ArrayList<>();
            for (IAttachment a : attachments) {
                attachmentList.add(a.asJSON());
            }
            properties.put("attachments", attachmentList);
        }

        ICategory[] categories = getCategories();
        if (categories.length > 0) {
            List<Map<String, Object>> categoryList = new ArrayList<>();
            for (ICategory c : categories) {
                categoryList.add(c.asJSON());
            }
            properties.put("categories", categoryList);
        }

        IComment[] comments = getComments();
        if (comments.length > 0) {
            List<Map<String, Object>> commentList = new ArrayList<>();
            for (IComment c : comments) {
                commentList.add(c.asJSON());
            }
            properties.put("comments", commentList);
        }

        IWorkRecord[] workRecords = getWorkRecords();
        if (workRecords.length > 0) {
            List<Map<String, Object>> workRecordList = new ArrayList<>();
            for (IWorkRecord wr : workRecords) {
                workRecordList.add(wr.asJSON());
            }
            properties.put("workRecords", workRecordList);
        }

        return properties;
    }


    /**
     * Returns null both when the property is missing and when its value is null; a non-String
     * value throws ClassCastException.
     */
    private String accessString(String fieldName) {
        if (this.instance != null && this.instance.hasProperty(fieldName)) {
            Property property = instance.property(fieldName);
            if (property.value != null) {
                return (String) property.value;
            } else
                return null;
        }
        return null;
    }

    // Date properties are stored as epoch milliseconds in string form
    private long accessDateString(String fieldName) {
        // Example: a stored value of "1500" returns 1500L; a missing property or null value
        // returns 0, and text that is not a whole number makes Long.parseLong throw
        // NumberFormatException.
        if (this.instance != null && this.instance.hasProperty(fieldName)) {
            Property property = instance.property(fieldName);
            if (property.value != null) {
                String longTime = (String) property.value;
                return Long.parseLong(longTime);
            }
        }
        return 0;
    }

    /**
     * Returns false when the property is missing or null; a stored value that is not a Boolean
     * throws ClassCastException.
     */
    private boolean accessBoolean(String fieldName) {
        if (this.instance != null && this.instance.hasProperty(fieldName)) {
            Property property = instance.property(fieldName);
            if (property.value != null) {
                return (Boolean) property.value;
            } else
                return false;
        }
        return false;
    }

    /**
     * Returns the text after the first closing brace and before any second one: "{a}B" gives "B",
     * and a string without a closing brace has no second piece, so the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getIdFromURI(String uri) {
        String id = "";
        String[] splits = uri.split("}");
        return splits[1];
    }

    /**
     * Equality rests only on identifier and type, not on the backing Instance, so two wrappers for
     * the same serviceId are equal even if one has lost its instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PolarionArtifact that = (PolarionArtifact) o;
        // getClass() is compared rather than instanceof, so a subclass instance never equals a
        // PolarionArtifact.
        return Objects.equals(artifactIdentifier, that.artifactIdentifier) && Objects.equals(artifactType, that.artifactType);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the equals/hashCode contract
        // for hash-based collections.
        return Objects.hash(artifactIdentifier, artifactType);
    }
}
