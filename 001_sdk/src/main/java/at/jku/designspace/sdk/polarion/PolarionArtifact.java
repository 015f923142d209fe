/*
 * Wraps a model Instance as a work-item artifact, exposing its plain properties through direct
 * reads and its related records (users, approvals, attachments, categories, comments, work
 * records, revisions and linked work items) as wrapper objects. Most collection getters first call
 * fetchThis, which asks the injected instance service for the full item when the instance lacks a
 * true fullyFetched flag, and looks the instance up again by id if it is null. Related wrappers
 * are searched in the service cache by a key read from each related instance; on a miss they are
 * built and stored under that key, so later calls return the cached objects. asJSON builds a map
 * from these getters, nesting related wrappers' own maps, or only the ids for linked work items.
 * Equality and hashing use just the identifier and type set in the constructor.
 */
package at.jku.designspace.sdk.polarion;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.polarion.IApproval;
import artifactapi.polarion.IAttachment;
import artifactapi.polarion.ICategory;
import artifactapi.polarion.IComment;
import artifactapi.polarion.ICustom;
import artifactapi.polarion.IPolarionArtifact;
import artifactapi.polarion.IProject;
import artifactapi.polarion.IRevision;
import artifactapi.polarion.IUser;
import artifactapi.polarion.IWorkRecord;

import at.jku.designspace.sdk.clientservice.IInstanceWrapper;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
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
 * Implements both the artifact interface and the instance-wrapper interface, so callers can reach
 * either the artifact view or the raw backing Instance through getInstance.
 */
public class PolarionArtifact implements IPolarionArtifact, IInstanceWrapper {

	/**
	 * Fixed set of eight instance type names, filled by an instance-initializer block inside an
	 * anonymous HashSet subclass; no method in this class reads it.
	 */
	public static final HashSet<String> INSTANCE_TYPE_NAMES = new HashSet<String>() {
		{
			add("polarion_work_item");
			add("polarion_change_request");
			add("polarion_epic");
			add("polarion_issue");
			add("polarion_release");
			add("polarion_requirement");
			add("polarion_task");
			add("polarion_test_case");
		}
	};
	/**
	 * Built once in the constructor from the serviceId property; equals and hashCode depend on it,
	 * so it must not change after construction.
	 */
	private ArtifactIdentifier artifactIdentifier;
	private ArtifactType artifactType;
	/**
	 * Marked transient, like the instance below, so Java serialization, where it applies, leaves
	 * it out; injectArtifactService and fetchThis are the paths that set these two fields again.
	 */
	private transient IInstanceService<IPolarionArtifact> instanceService;
	private transient Instance instance;

	/**
	 * The instance must be non-null and carry a serviceId property, because its value is read and
	 * turned into text immediately; a missing value fails here, not in a later getter.
	 */
	public PolarionArtifact(Instance instance, IInstanceService<IPolarionArtifact> artifactService) {
		this.instance = instance;
		instanceService = artifactService;
		// The identifier pairs the serviceId text with the interface's simple name, while the type
		// below uses the fully qualified interface name, so every wrapper of this class shares one
		// type value.
		artifactIdentifier = new ArtifactIdentifier(instance.property("serviceId").value.toString(),
				IPolarionArtifact.class.getSimpleName());
		artifactType = new ArtifactType(IPolarionArtifact.class.getName());
	}

	@Override
	public ArtifactIdentifier getArtifactIdentifier() {
		return artifactIdentifier;
	}

	@Override
	public Instance getInstance() {
		return instance;
	}

	@Override
	public ResourceLink convertToResourceLink() {
		// Both the link target and its last field take the location property, with "text/xml" as
		// the fixed media type and two empty strings in between.
		return new ResourceLink("polarion_workitem", this.getLocation(), "", "", "text/xml",
				this.getLocation());
	}

	@Override
	public void injectArtifactService(IArtifactService artifactService) {
		// The cast checks only the raw interface at run time; the generic argument is not checked,
		// so a service of another element type is accepted here.
		instanceService = (IInstanceService<IPolarionArtifact>) artifactService;
		// Fetching at once means a wrapper that arrives without its instance gets one back as soon
		// as a service is injected, provided the service knows the id.
		fetchThis();
	}

	// Requests the full artifact from the service unless it is already fully fetched,
	// and restores the instance if it is missing.
	private void fetchThis() {
		// Without a service nothing is loaded, and the instance stays as it is, possibly null.
		if (instanceService != null) {
			// Starts as false, so a null instance, a missing flag property or a null flag value
			// all lead to the fetch below.
			boolean fullyFetched = false;
			if (instance != null && instance.hasProperty("fullyFetched")) {
				Property fullyFetchedProp = instance.property("fullyFetched");
				if (fullyFetchedProp.value != null) {
					// The cast unboxes the property value; a value that is not a Boolean throws
					// ClassCastException here.
					fullyFetched = (boolean) fullyFetchedProp.value;
				}
			}
			if (!fullyFetched) {
				// The returned artifact is not kept; this call only asks the service to load the
				// full item by the identifier's id.
				instanceService.get(artifactIdentifier.getId());
			}
			// Only a null instance is replaced, and only when the service returns one; an existing
			// instance is never swapped for a newer lookup result.
			if (instance == null) {
				Optional<Instance> optInstance = instanceService.getInstance(artifactIdentifier.getId());
				if (optInstance.isPresent()) {
					instance = optInstance.get();
				}
			}
		}
	}

	@Override
	public boolean isRemovedAtOrigin() {
		// Constant false, matching setRemovedAtOriginFlag further down, which does nothing, so the
		// flag can never be raised on this wrapper.
		return false;
	}

	@Override
	public long getCreated() {
		// Date fields are returned as long values through the date accessor; the string getters
		// use the plain string accessor on the same instance.
		return AccessTools.accessDateString(instance, "created");
	}

	@Override
	public String getDescription() {
		return AccessTools.accessString(instance, "description");
	}

	@Override
	public long getDueDate() {
		return AccessTools.accessDateString(instance, "dueDate");
	}

	@Override
	public String getId() {
		// Reads the same serviceId property the constructor used for the identifier, but through
		// the accessor and at call time, without calling fetchThis first.
		return AccessTools.accessString(instance, "serviceId");
	}

	@Override
	public String getInitialEstimate() {
		return AccessTools.accessString(instance, "initialEstimate");
	}

	@Override
	public String getLocation() {
		return AccessTools.accessString(instance, "location");
	}

	@Override
	public String getModuleURI() {
		return AccessTools.accessString(instance, "moduleURI");
	}

	@Override
	public String getOutlineNumber() {
		return AccessTools.accessString(instance, "outlineNumber");
	}

	@Override
	public long getPlannedEnd() {
		return AccessTools.accessDateString(instance, "plannedEnd");
	}

	@Override
	public long getPlannedStart() {
		return AccessTools.accessDateString(instance, "plannedStart");
	}

	@Override
	public String getPreviousStatus() {
		return AccessTools.accessString(instance, "previousStatus");
	}

	@Override
	public String getPriority() {
		return AccessTools.accessString(instance, "priority");
	}

	@Override
	public String getRemainingEstimate() {
		return AccessTools.accessString(instance, "remainingEstimate");
	}

	@Override
	public String getResolution() {
		return AccessTools.accessString(instance, "resolution");
	}

	@Override
	public long getResolvedOn() {
		return AccessTools.accessDateString(instance, "resolvedOn");
	}

	@Override
	public String getSeverity() {
		return AccessTools.accessString(instance, "severity");
	}

	@Override
	public String getStatus() {
		return AccessTools.accessString(instance, "status");
	}

	@Override
	public long getTimePoint() {
		return AccessTools.accessDateString(instance, "timePoint");
	}

	@Override
	public String getTimeSpent() {
		return AccessTools.accessString(instance, "timeSpent");
	}

	@Override
	public String getTitle() {
		return AccessTools.accessString(instance, "title");
	}

	@Override
	public String getUri() {
		return AccessTools.accessString(instance, "uri");
	}

	@Override
	public boolean isUnresolvable() {
		return AccessTools.accessBoolean(instance, "unresolvable");
	}

	@Override
	public String getItemType() {
		return AccessTools.accessString(instance, "itemType");
	}

	@Override
	public long getUpdated() {
		return AccessTools.accessDateString(instance, "updated");
	}

	@Override
	public String[] getPlannedInURIs() {
		// Always an empty array, whatever the instance holds; the planning constraints getter
		// below does the same.
		return new String[0];
	}

	@Override
	public String[] getPlanningConstraints() {
		return new String[0];
	}

	@Override
	public String[] getHyperlinks() {
		// Unlike the collection getters below, this one returns null rather than an empty array
		// when the instance is null, the property is absent or its value is null.
		fetchThis();
		String[] hyperlinkStrings = null;
		if (instance != null) {
			if (instance.hasProperty("hyperlinks")) {
				ListProperty hyperlinks = instance.propertyAsList("hyperlinks");
				if (hyperlinks.value != null) {
					List<Object> hyperlinkList = hyperlinks.get();
					// Each element is converted with toString, so a list holding two entries gives
					// a string array of length two in the same order.
					hyperlinkStrings = new String[hyperlinkList.size()];
					for (int i = 0; i < hyperlinkList.size(); i++) {
						hyperlinkStrings[i] = hyperlinkList.get(i).toString();
					}
				}
				// Returning here and at the end gives the same result; the inner return only ends
				// the method earlier once the property exists.
				return hyperlinkStrings;
			}
		}
		return hyperlinkStrings;
	}

	@Override
	public IProject getProject() {
		// The project key is the project instance's name property, not an id, so two projects with
		// one name share a single cache entry.
		fetchThis();
		IProject result = null;
		if (instance != null) {
			if (instance.hasProperty("project")) {
				Property projectProp = instance.property("project");
				Instance projectInstance = (Instance) projectProp.value;
				if (projectInstance != null) {
					String key = (String) projectInstance.property("name").get();
					Optional<IArtifact> fetchedProject = instanceService.searchInCache(key);
					if (fetchedProject.isPresent()) {
						result = (IProject) fetchedProject.get();
					} else {
						if (fetchedProject.isPresent()) {
							result = (IProject) fetchedProject.get();
						} else {
							// The project wrapper is built from the instance alone, without the
							// instance service, and is cached under the name key for later calls.
							PolarionProject newPolarionProject = new PolarionProject(projectInstance);
							result = newPolarionProject;
							instanceService.putIntoCache(key, newPolarionProject);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public IUser[] getAssignee() {
		// Returns an empty array, not null, when the instance, the property or its value is
		// missing, so callers such as asJSON can check length directly.
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("assignee")) {
				ListProperty assigneeProp = this.instance.propertyAsList("assignee");
				if (assigneeProp.get() != null) {
					List<Object> assignees = assigneeProp.get();
					// The array is sized from the property's own size while the elements come from
					// its list; both must describe the same elements for every slot to be filled.
					IUser[] resultList = new IUser[assigneeProp.size()];
					for (int i = 0; i < resultList.length; i++) {
						// Each list element must be an Instance with an id property; the id is the
						// cache key, so an assignee seen before comes back as the same cached
						// wrapper.
						Instance assignee = (Instance) assignees.get(i);
						String key = (String) assignee.property("id").get();
						// The cache is shared with every other kind of wrapper this class stores,
						// keyed only by the id text, so the cast below assumes no other kind was
						// cached under the same id.
						Optional<IArtifact> fetchedUser = instanceService.searchInCache(key);
						if (fetchedUser.isPresent()) {
							resultList[i] = (IUser) fetchedUser.get();
						} else {
							PolarionUser newUser = new PolarionUser(assignee);
							resultList[i] = newUser;
							instanceService.putIntoCache(key, newUser);
						}
					}
					return resultList;
				}
			}
		}
		return new IUser[0];
	}

	@Override
	public IUser getAuthor() {
		fetchThis();
		IUser result = null;
		if (this.instance != null) {
			if (this.instance.hasProperty("author")) {
				Property authorProp = this.instance.property("author");
				// The author value is cast straight to an Instance and its id read at once, with
				// no null check on the value between them.
				Instance author = (Instance) authorProp.value;
				String key = (String) author.property("id").get();
				Optional<IArtifact> fetchedAuthor = instanceService.searchInCache(key);
				if (fetchedAuthor.isPresent()) {
					result = (IUser) fetchedAuthor.get();
				} else {
					if (fetchedAuthor.isPresent()) {
						result = (IUser) fetchedAuthor.get();
					} else {
						PolarionUser newAuthor = new PolarionUser(author);
						result = newAuthor;
						// The new author is stored under its id, so a user who is both author and
						// assignee resolves to one shared wrapper, whichever getter runs first.
						instanceService.putIntoCache(key, result);
					}
				}
			}
		}
		return result;
	}

	@Override
	public IApproval[] getApprovals() {
		// Same lookup pattern as the assignee getter: empty array on missing data, cache search by
		// each element's id, and a new wrapper cached on a miss.
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("approvals")) {
				ListProperty approvalsProp = this.instance.propertyAsList("approvals");
				if (approvalsProp.get() != null) {
					List<Object> approvals = approvalsProp.get();
					IApproval[] resultList = new IApproval[approvalsProp.size()];
					for (int i = 0; i < resultList.length; i++) {
						Instance approval = (Instance) approvals.get(i);
						String key = (String) approval.property("id").get();
						Optional<IArtifact> fetchedApproval = instanceService.searchInCache(key);
						if (fetchedApproval.isPresent()) {
							resultList[i] = (IApproval) fetchedApproval.get();
						} else {
							PolarionApproval newApproval = new PolarionApproval(approval);
							resultList[i] = newApproval;
							instanceService.putIntoCache(key, newApproval);
						}
					}
					return resultList;
				}
			}
		}
		return new IApproval[0];
	}

	@Override
	public IAttachment[] getAttachments() {
		// Attachments follow the same cache-first pattern keyed by the id property of each
		// attachment instance.
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("attachments")) {
				ListProperty attachmentsProp = this.instance.propertyAsList("attachments");
				if (attachmentsProp.get() != null) {
					@SuppressWarnings("unchecked")
					List<Object> attachments = attachmentsProp.get();
					IAttachment[] resultList = new IAttachment[attachmentsProp.size()];
					for (int i = 0; i < resultList.length; i++) {
						Instance attachment = (Instance) attachments.get(i);
						String key = (String) attachment.property("id").get();
						Optional<IArtifact> fetchedAttachment = instanceService.searchInCache(key);
						if (fetchedAttachment.isPresent()) {
							resultList[i] = (IAttachment) fetchedAttachment.get();
						} else {
							PolarionAttachment newAttachment = new PolarionAttachment(attachment);
							resultList[i] = newAttachment;
							instanceService.putIntoCache(key, newAttachment);
						}
					}
					return resultList;
				}
			}
		}
		return new IAttachment[0];
	}

	@Override
	public ICategory[] getCategories() {
		// Categories are resolved in the same way, each wrapper built from the category instance
		// alone.
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("categories")) {
				ListProperty categoriesProp = this.instance.propertyAsList("categories");
				if (categoriesProp.get() != null) {
					List<Object> categories = categoriesProp.get();
					ICategory[] resultList = new ICategory[categoriesProp.size()];
					for (int i = 0; i < resultList.length; i++) {
						Instance category = (Instance) categories.get(i);
						String key = (String) category.property("id").get();
						Optional<IArtifact> fetchedCategory = instanceService.searchInCache(key);
						if (fetchedCategory.isPresent()) {
							resultList[i] = (ICategory) fetchedCategory.get();
						} else {
							PolarionCategory newCategory = new PolarionCategory(category);
							resultList[i] = newCategory;
							instanceService.putIntoCache(key, newCategory);
						}
					}
					return resultList;
				}
			}
		}
		return new ICategory[0];
	}

	@Override
	public IComment[] getComments() {
		// Comments are resolved in the same way; the order of the result follows the order of the
		// list property.
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("comments")) {
				ListProperty commentsProp = this.instance.propertyAsList("comments");
				if (commentsProp.get() != null) {
					List<Object> comments = commentsProp.get();
					IComment[] resultList = new IComment[commentsProp.size()];
					for (int i = 0; i < resultList.length; i++) {
						Instance comment = (Instance) comments.get(i);
						String key = (String) comment.property("id").get();
						Optional<IArtifact> fetchedComment = instanceService.searchInCache(key);
						if (fetchedComment.isPresent()) {
							resultList[i] = (IComment) fetchedComment.get();
						} else {
							PolarionComment newComment = new PolarionComment(comment);
							resultList[i] = newComment;
							instanceService.putIntoCache(key, newComment);
						}
					}
					return resultList;
				}
			}
		}
		return new IComment[0];
	}

	@Override
	public IWorkRecord[] getWorkRecords() {
		// Work records are resolved in the same way, keyed by each work record's id.
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("workRecords")) {
				ListProperty workRecordsProp = this.instance.propertyAsList("workRecords");
				if (workRecordsProp.get() != null) {
					List<Object> workRecords = workRecordsProp.get();
					IWorkRecord[] resultList = new IWorkRecord[workRecordsProp.size()];
					for (int i = 0; i < resultList.length; i++) {
						Instance workRecord = (Instance) workRecords.get(i);
						String key = (String) workRecord.property("id").get();
						Optional<IArtifact> fetchedWorkRecord = instanceService.searchInCache(key);
						if (fetchedWorkRecord.isPresent()) {
							resultList[i] = (IWorkRecord) fetchedWorkRecord.get();
						} else {
							PolarionWorkRecord newWorkRecord = new PolarionWorkRecord(workRecord);
							resultList[i] = newWorkRecord;
							instanceService.putIntoCache(key, newWorkRecord);
						}
					}
					return resultList;
				}
			}
		}
		return new IWorkRecord[0];
	}

	@Override
	public ICustom[] getCustomFields() {
		// Custom fields skip the cache entirely: each call builds new key and value pairs, so
		// repeated calls return different objects with equal contents.
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("customFields")) {
				ListProperty customFieldsProp = this.instance.propertyAsList("customFields");
				if (customFieldsProp.get() != null) {
					List<Object> customFields = customFieldsProp.get();
					// Sized from the list itself, not from the property's size as in the other
					// getters.
					ICustom[] resultList = new ICustom[customFields.size()];
					for (int i = 0; i < resultList.length; i++) {
						Instance customField = (Instance) customFields.get(i);
						// Both key and value are read from the raw property values and cast to
						// String; a value of another type throws ClassCastException.
						String key = (String) customField.property("key").value;
						String value = (String) customField.property("value").value;
						resultList[i] = new PolarionCustom(key, value);
					}
					return resultList;
				}
			}
		}
		return new ICustom[0];
	}

	@Override
	public IRevision[] getLinkedRevisions() {
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("linkedRevisions")) {
				ListProperty revisionsProp = this.instance.propertyAsList("linkedRevisions");
				if (revisionsProp.get() != null) {
					List<Object> revisions = revisionsProp.get();
					IRevision[] resultList = new IRevision[revisionsProp.size()];
					for (int i = 0; i < resultList.length; i++) {
						Instance revision = (Instance) revisions.get(i);
						String key = (String) revision.property("id").get();
						Optional<IArtifact> fetchedRevision = instanceService.searchInCache(key);
						if (fetchedRevision.isPresent()) {
							resultList[i] = (IRevision) fetchedRevision.get();
						} else {
							// Revision wrappers, unlike the other related wrappers, receive the
							// instance service, so they can use it themselves after creation.
							PolarionRevision newRevision = new PolarionRevision(revision, instanceService);
							resultList[i] = newRevision;
							instanceService.putIntoCache(key, newRevision);
						}
					}
					return resultList;
				}
			}
		}
		return new IRevision[0];
	}

	@Override
	public IRevision[] getLinkedRevisionsDerived() {
		// Reads the derived revision list under its own property but shares the cache and keys
		// with the plain linked revisions, so a revision in both lists is one wrapper.
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("linkedRevisionsDerived")) {
				ListProperty revisionsProp = this.instance
						.propertyAsList("linkedRevisionsDerived");
				if (revisionsProp.get() != null) {
					List<Object> revisions = revisionsProp.get();
					IRevision[] resultList = new IRevision[revisionsProp.size()];
					for (int i = 0; i < resultList.length; i++) {
						Instance revision = (Instance) revisions.get(i);
						String key = (String) revision.property("id").get();
						Optional<IArtifact> fetchedRevision = instanceService.searchInCache(key);
						if (fetchedRevision.isPresent()) {
							resultList[i] = (IRevision) fetchedRevision.get();
						} else {
							PolarionRevision newRevision = new PolarionRevision(revision, instanceService);
							resultList[i] = newRevision;
							instanceService.putIntoCache(key, newRevision);
						}
					}
					return resultList;
				}
			}
		}
		return new IRevision[0];
	}

	@Override
	public IPolarionArtifact[] getLinkedWorkItems() {
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("linkedItems")) {
				ListProperty linkedItemsUProp = this.instance.propertyAsList("linkedItems");
				if (linkedItemsUProp.get() != null) {
					List<Object> linkedItems = linkedItemsUProp.get();
					IPolarionArtifact[] resultList = new IPolarionArtifact[linkedItems.size()];
					for (int i = 0; i < linkedItems.size(); i++) {
						Instance linkedItemInstance = (Instance) linkedItems.get(i);
						// Linked items are keyed by serviceId, the same property the constructor
						// reads, so the cache key matches the linked wrapper's identifier id.
						String key = (String) linkedItemInstance.property("serviceId").get();
						Optional<IArtifact> fetchedLinkedItem = instanceService.searchInCache(key);
						if (fetchedLinkedItem.isPresent()) {
							resultList[i] = (IPolarionArtifact) fetchedLinkedItem.get();
						} else {
							// On a cache miss the service is asked for the full instance first;
							// the embedded reference instance is used only when the service has
							// none.
							Optional<Instance> linkedWorkItemInstance = instanceService.getInstance(key);
							PolarionArtifact newWorkItem;
							if (linkedWorkItemInstance.isPresent()) {
								newWorkItem = new PolarionArtifact(linkedWorkItemInstance.get(), instanceService);
							} else {
								newWorkItem = new PolarionArtifact(linkedItemInstance, instanceService);
							}
							resultList[i] = newWorkItem;
							// Caching before the caller uses the array means a later lookup of the
							// same serviceId, from any linked-items getter, returns this wrapper.
							instanceService.putIntoCache(key, newWorkItem);
						}
					}
					return resultList;
				}
			}
		}
		return new IPolarionArtifact[0];
	}

	@Override
	public IPolarionArtifact[] getLinkedWorkItemsDerived() {
		// Same resolution as the linked work items getter, reading the derived link list instead.
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("linkedItemsDerived")) {
				ListProperty linkedItemsUProp = this.instance
						.propertyAsList("linkedItemsDerived");
				if (linkedItemsUProp.get() != null) {
					List<Object> linkedItems = linkedItemsUProp.get();
					IPolarionArtifact[] resultList = new IPolarionArtifact[linkedItems.size()];
					for (int i = 0; i < linkedItems.size(); i++) {
						Instance linkedItemInstance = (Instance) linkedItems.get(i);
						String key = (String) linkedItemInstance.property("serviceId").get();
						Optional<IArtifact> fetchedLinkedItem = instanceService.searchInCache(key);
						if (fetchedLinkedItem.isPresent()) {
							resultList[i] = (IPolarionArtifact) fetchedLinkedItem.get();
						} else {
							Optional<Instance> linkedWorkItemInstance = instanceService.getInstance(key);
							PolarionArtifact newWorkItem;
							if (linkedWorkItemInstance.isPresent()) {
								newWorkItem = new PolarionArtifact(linkedWorkItemInstance.get(), instanceService);
							} else {
								newWorkItem = new PolarionArtifact(linkedItemInstance, instanceService);
							}
							resultList[i] = newWorkItem;
							instanceService.putIntoCache(key, newWorkItem);
						}
					}
					return resultList;
				}
			}
		}
		return new IPolarionArtifact[0];
	}

	@Override
	public IPolarionArtifact[] getExternallyLinkedWorkItems() {
		// Same resolution again, for links stored under the externally linked items property.
		fetchThis();
		if (this.instance != null) {
			if (this.instance.hasProperty("externallyLinkedItems")) {
				ListProperty linkedItemsUProp = this.instance
						.propertyAsList("externallyLinkedItems");
				if (linkedItemsUProp.get() != null) {
					List<Object> linkedItems = linkedItemsUProp.get();
					IPolarionArtifact[] resultList = new IPolarionArtifact[linkedItems.size()];
					for (int i = 0; i < linkedItems.size(); i++) {
						Instance linkedItemInstance = (Instance) linkedItems.get(i);
						String key = (String) linkedItemInstance.property("serviceId").get();
						Optional<IArtifact> fetchedLinkedItem = instanceService.searchInCache(key);
						if (fetchedLinkedItem.isPresent()) {
							resultList[i] = (IPolarionArtifact) fetchedLinkedItem.get();
						} else {
							Optional<Instance> linkedWorkItemInstance = instanceService.getInstance(key);
							PolarionArtifact newWorkItem;
							if (linkedWorkItemInstance.isPresent()) {
								newWorkItem = new PolarionArtifact(linkedWorkItemInstance.get(), instanceService);
							} else {
								newWorkItem = new PolarionArtifact(linkedItemInstance, instanceService);
							}
							resultList[i] = newWorkItem;
							instanceService.putIntoCache(key, newWorkItem);
						}
					}
					return resultList;
				}
			}
		}
		return new IPolarionArtifact[0];
	}

	@Override
	public IArtifact getParentArtifact() {
		// Always null; no parent is derived from the instance.
		return null;
	}

	@Override
	public void setRemovedAtOriginFlag() {

	}

	@Override
	public Map<String, Object> asJSON() {
		// Each getter called below may run fetchThis again, so building the map can make several
		// service calls for a single item.
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("id", this.getId());
		properties.put("title", this.getTitle());
		properties.put("created", this.getCreated());
		// The location value is stored under the key located, and the item type under the key
		// type, so consumers must use these keys rather than the getter names.
		properties.put("located", this.getLocation());
		properties.put("description", this.getDescription());
		properties.put("type", this.getItemType());
		properties.put("priority", this.getPriority());
		properties.put("status", this.getStatus());
		properties.put("initialEstimate", this.getInitialEstimate());
		properties.put("timeSpent", this.getTimeSpent());
		properties.put("timePoint", this.getTimePoint());
		properties.put("resolvedOn", this.getResolvedOn());
		properties.put("dueDate", this.getDueDate());
		IProject project = this.getProject();
		// Project and author are added only when the getters return non-null values, so absent
		// data leaves the key out instead of storing null.
		if (project != null) {
			properties.put("project", project.asJSON());
		}
		IUser author = this.getAuthor();
		if (author != null) {
			properties.put("author", author.asJSON());
		}

		IUser[] assignees = this.getAssignee();
		// Empty collections are left out as well: an item with no assignees has no assignee key at
		// all, not an empty list.
		if (assignees.length > 0) {
			ArrayList<Map<String, Object>> assigneesList = new ArrayList<Map<String, Object>>();
			for (IUser iUser : assignees) {
				assigneesList.add(iUser.asJSON());
			}
			properties.put("assignee", assigneesList);
		}
		IRevision[] linkedRevisions = getLinkedRevisions();
		if (linkedRevisions.length > 0) {
			ArrayList<Map<String, Object>> linkedRevisionsList = new ArrayList<Map<String, Object>>();
			for (IRevision iRevision : linkedRevisions) {
				linkedRevisionsList.add(iRevision.asJSON());
			}
			properties.put("linkedRevisions", linkedRevisionsList);
		}
		IRevision[] linkedRevisionDerived = getLinkedRevisionsDerived();
		if (linkedRevisionDerived.length > 0) {
			ArrayList<Map<String, Object>> linkedRevisionsDerivedList = new ArrayList<Map<String, Object>>();
			for (IRevision iRevision : linkedRevisionDerived) {
				linkedRevisionsDerivedList.add(iRevision.asJSON());
			}
			// Derived revisions go under a key beginning with a capital L, unlike the lower-case
			// plain revisions key, and consumers must match it exactly.
			properties.put("LinkedRevisionsDerived", linkedRevisionsDerivedList);
		}
		IPolarionArtifact[] linkedWorkItems = getLinkedWorkItems();
		if (linkedWorkItems.length > 0) {
			ArrayList<String> linkedWorkItemsList = new ArrayList<String>();
			for (IPolarionArtifact iPolarionWorkItem : linkedWorkItems) {
				// Linked work items contribute only their ids, not their own maps, so items that
				// link to each other do not make asJSON recurse through one another.
				linkedWorkItemsList.add(iPolarionWorkItem.getId());
			}
			properties.put("linkedWorkItems", linkedWorkItemsList);
		}
		IPolarionArtifact[] linkedWorkItemsDerived = getLinkedWorkItemsDerived();
		if (linkedWorkItemsDerived.length > 0) {
			ArrayList<String> linkedWorkItemsDerivedList = new ArrayList<String>();
			for (IPolarionArtifact iPolarionWorkItem : linkedWorkItemsDerived) {
				linkedWorkItemsDerivedList.add(iPolarionWorkItem.getId());
			}
			properties.put("linkedWorkItemsDerived", linkedWorkItemsDerivedList);
		}
		IPolarionArtifact[] externallyLinkedWorkItems = getExternallyLinkedWorkItems();
		if (externallyLinkedWorkItems.length > 0) {
			ArrayList<String> externallyLinkedWorkItemsList = new ArrayList<String>();
			for (IPolarionArtifact iPolarionWorkItem : externallyLinkedWorkItems) {
				externallyLinkedWorkItemsList.add(iPolarionWorkItem.getId());
			}
			properties.put("externallyLinkedWorkItems", externallyLinkedWorkItemsList);
		}
		IApproval[] approvals = getApprovals();
		if (approvals.length > 0) {
			ArrayList<Map<String, Object>> approvalsList = new ArrayList<Map<String, Object>>();
			for (IApproval iApproval : approvals) {
				approvalsList.add(iApproval.asJSON());
			}
			properties.put("approvals", approvalsList);
		}
		IAttachment[] attachments = getAttachments();
		if (attachments.length > 0) {
			ArrayList<Map<String, Object>> attachmentsList = new ArrayList<Map<String, Object>>();
			for (IAttachment iAttachment : attachments) {
				attachmentsList.add(iAttachment.asJSON());
			}
			properties.put("attachments", attachmentsList);
		}
		ICategory[] categories = getCategories();
		if (categories.length > 0) {
			ArrayList<Map<String, Object>> categoriesList = new ArrayList<Map<String, Object>>();
			for (ICategory iCategory : categories) {
				categoriesList.add(iCategory.asJSON());
			}
			properties.put("categories", categoriesList);
		}
		IComment[] comments = getComments();
		if (comments.length > 0) {
			ArrayList<Map<String, Object>> commentsList = new ArrayList<Map<String, Object>>();
			for (IComment iComment : comments) {
				commentsList.add(iComment.asJSON());
			}
			properties.put("comments", commentsList);
		}
		IWorkRecord[] workRecords = getWorkRecords();
		if (workRecords.length > 0) {
			ArrayList<Map<String, Object>> workRecordsList = new ArrayList<Map<String, Object>>();
			for (IWorkRecord iWorkRecord : workRecords) {
				workRecordsList.add(iWorkRecord.asJSON());
			}
			properties.put("workRecords", workRecordsList);
		}
		return properties;
	}

	/**
	 * Returns the text between the first and second closing brace, or after the first one if there
	 * is only one; for "{abc}WI-1" the split gives "{abc" and "WI-1", so the result is "WI-1",
	 * while text with no closing brace throws ArrayIndexOutOfBoundsException.
	 */
	private String getIdFromURI(String uri) {
		String id = "";
		String[] splits = uri.split("}");
		return id = splits[1];
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The exact class is compared with getClass, so a subclass instance never equals a plain
		// instance even with the same identifier and type.
		if (o == null || getClass() != o.getClass())
			return false;
		PolarionArtifact that = (PolarionArtifact) o;
		// Two wrappers built from different Instance objects with the same serviceId are equal,
		// since the instance and service are not compared.
		return Objects.equals(artifactIdentifier, that.artifactIdentifier)
				&& Objects.equals(artifactType, that.artifactType);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, keeping equal wrappers in one bucket when
		// they serve as keys in hash-based collections.
		return Objects.hash(artifactIdentifier, artifactType);
	}
}
