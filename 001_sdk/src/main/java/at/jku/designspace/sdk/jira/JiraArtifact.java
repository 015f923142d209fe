/*
 * Wraps an Instance holding one issue and exposes it through the issue artifact interfaces. Scalar
 * getters read named properties of the instance on every call. Getters for nested objects wrap the
 * referenced sub-instances in JiraStatus, JiraUser, JiraPriority, JiraIssueType, JiraProject,
 * JiraVersion or JiraSubtask objects. They store these in the instance service's cache under a
 * type prefix plus id or key. Issue links carry only the other issue's key, which is resolved
 * through the same service when asked. asJSON gathers all the getters into a nested map, and
 * injectArtifactService restores the transient instance and service from a given service.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraBasicPriority;
import artifactapi.jira.subtypes.IJiraBasicProject;
import artifactapi.jira.subtypes.IJiraBasicVotes;
import artifactapi.jira.subtypes.IJiraIssueField;
import artifactapi.jira.subtypes.IJiraIssueLink;
import artifactapi.jira.subtypes.IJiraIssueLinkType;
import artifactapi.jira.subtypes.IJiraIssueType;
import artifactapi.jira.subtypes.IJiraStatus;
import artifactapi.jira.subtypes.IJiraSubtask;
import artifactapi.jira.subtypes.IJiraUser;
import artifactapi.jira.subtypes.IJiraVersion;

import at.jku.designspace.sdk.clientservice.IInstanceWrapper;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.ListProperty;

import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JiraArtifact implements IJiraArtifact, IArtifact, IInstanceWrapper {

    /**
     * Built from the issue's "key" value and the simple name of IJiraArtifact. Together with
     * artifactType it is the only state used by equals and hashCode, and the only state not marked
     * transient.
     */
    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    /**
     * Transient, so Java serialization skips it; injectArtifactService looks it up again by the
     * identifier's id.
     */
    private transient Instance instance;
    /**
     * Also transient. It supplies the cache used by every nested getter and is handed on to the
     * JiraStatus, JiraSubtask and JiraIssueLink objects created here.
     */
    private transient IInstanceService<IJiraArtifact> instanceService;

    /**
     * The instance must have a non-null "key" value, or toString throws NullPointerException. The
     * identifier's type is the simple name "IJiraArtifact", whereas JiraIssueType and JiraPriority
     * use qualified class names.
     */
    public JiraArtifact(Instance instance, IInstanceService<IJiraArtifact> instanceService) {
        this.instance = instance;
        this.instanceService = instanceService;
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("key").value.toString(),
                IJiraArtifact.class.getSimpleName());
        this.artifactType = new ArtifactType(IJiraArtifact.class.getSimpleName());
    }

    @Override
    public Instance getInstance() {
        return instance;
    }

    /**
     * Returns null when the "self" property yields no string; a malformed string makes URI.create
     * throw IllegalArgumentException.
     */
    public URI getSelf() {
        var uri = AccessTools.accessString(this.instance, "self");
        if (uri != null) {
            return URI.create(uri);
        }
        return null;
    }

    public URI getBrowserLink() {
        var uri = AccessTools.accessString(this.instance, "self");
        if (uri != null) {
            return URI.create(uri);
        }
        return null;
    }

    public String getKey() {
        return AccessTools.accessString(this.instance, "key");
    }

    public String getId() {
        return AccessTools.accessString(this.instance, "id");
    }

    /**
     * Cached by the status instance's "id" behind a "status_" prefix, so entries of other subtypes
     * with the same id stay apart.
     */
    public IJiraStatus getStatus() {
        if (this.instance != null && this.instance.hasProperty("status")) {
            var property = this.instance.property("status");
            if (property.value != null) {
                var instance = (Instance) property.value;
                // The referenced instance's "id" must be a String, otherwise this cast throws
                // ClassCastException.
                var key = "status_" + (String) instance.property("id").get();
                var artifact_ = this.instanceService.searchInCache(key);
                if (artifact_.isPresent()) {
                    try {
                        return (IJiraStatus) artifact_.get();
                    }catch(ClassCastException ce) {
                        System.out.println();
                        return null;
                    }
                } else {
                    // The new wrapper receives the same service, and caching it makes later
                    // lookups of this id return this same object.
                    var status = new JiraStatus(instance, this.instanceService);
                    this.instanceService.putIntoCache(key, status);
                    return status;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the instance is null, has no "reporter" property, or that property is
     * empty. Otherwise it returns the cached user or wraps and caches a new one.
     */
    public IJiraUser getReporter() {
        if (this.instance != null && this.instance.hasProperty("reporter")) {
            var property = this.instance.property("reporter");
            if (property.value != null) {
                var instance = (Instance) property.value;
                // Cached like getStatus, behind a "user_" prefix.
                var key = "user_" + (String) instance.property("id").get();
                var artifact_ = this.instanceService.searchInCache(key);
                if (artifact_.isPresent()) {
                    return (IJiraUser) artifact_.get();
                } else {
                    var user = new JiraUser(instance);
                    this.instanceService.putIntoCache(key, user);
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Shares the "user_" key space with getReporter, so when reporter and assignee have the same
     * id, both calls return one cached JiraUser.
     */
    public IJiraUser getAssignee() {
        if (this.instance != null && this.instance.hasProperty("assignee")) {
            var property = this.instance.property("assignee");
            if (property.value != null) {
                var instance = (Instance) property.value;
                var key = "user_" + (String) instance.property("id").get();
                var artifact_ = this.instanceService.searchInCache(key);
                if (artifact_.isPresent()) {
                    return (IJiraUser) artifact_.get();
                } else {
                    var user = new JiraUser(instance);
                    this.instanceService.putIntoCache(key, user);
                    return user;
                }
            }
        }
        return null;
    }

    public String getSummary() {
        return AccessTools.accessString(this.instance, "summary");
    }

    /**
     * Same lookup as getReporter, under a "priority_" prefix. The JiraPriority built here casts
     * the "id" to String for its own identifier.
     */
    public IJiraBasicPriority getPriority() {
        if (this.instance != null && this.instance.hasProperty("priority")) {
            var property = this.instance.property("priority");
            if (property.value != null) {
                var instance = (Instance) property.value;
                var key = "priority_" + (String) instance.property("id").get();
                var artifact_ = this.instanceService.searchInCache(key);
                if (artifact_.isPresent()) {
                    return (IJiraBasicPriority) artifact_.get();
                } else {
                    var priority = new JiraPriority(instance);
                    this.instanceService.putIntoCache(key, priority);
                    return priority;
                }
            }
        }
        return null;
    }

    /**
     * Collects outgoing links before incoming ones, each as a fresh JiraIssueLink that is never
     * cached. An outgoing link points at its "target" and takes its description from "sourceRole".
     * An incoming link points at its "source" and takes it from "destinationRole". A link whose
     * far end is missing is skipped, a missing role leaves the description null, and a null
     * instance gives an empty list.
     */
    public Iterable<IJiraIssueLink> getIssueLinks() {
        List<IJiraIssueLink> issueLinks = new ArrayList<>();
        if (this.instance != null) {
            if (this.instance.hasProperty("linksOutgoing")) {
                ListProperty<Instance> linksOutgoing = this.instance.propertyAsList("linksOutgoing");
                for (Instance instance : linksOutgoing) {
                    var targetProperty = instance.property("target");
                    var sourceRole = instance.property("sourceRole");
                    String description = null;
                    if (sourceRole != null && sourceRole.value != null) {
                        description = sourceRole.value.toString();
                    }
                    if (targetProperty != null && targetProperty.value != null) {
                        var targetInstance = (Instance) targetProperty.value;
                        // Only the linked issue's "key" is kept; JiraIssueLink resolves it through
                        // the service when its target is requested.
                        var key = (String) targetInstance.property("key").value;
                        issueLinks.add(new JiraIssueLink(key, this.instanceService, IJiraIssueLinkType.Direction.OUTBOUND, description, description));
                    }
                }
            }
            if(this.instance.hasProperty("linksIncoming")) {
                ListProperty<Instance> linksIncoming = this.instance.propertyAsList("linksIncoming");
                for (Instance instance : linksIncoming) {
                    var targetProperty = instance.property("source");
                    var sourceRole = instance.property("destinationRole");
                    String description = null;
                    if (sourceRole != null && sourceRole.value != null) {
                        description = sourceRole.value.toString();
                    }
                    if (targetProperty != null && targetProperty.value != null) {
                        var targetInstance = (Instance) targetProperty.value;
                        var key = (String) targetInstance.property("key").value;
                        issueLinks.add(new JiraIssueLink(key, this.instanceService, IJiraIssueLinkType.Direction.INBOUND, description, description));
                    }
                }
            }
        }
        return issueLinks;
    }

    /**
     * Unlike the other getters, this one caches under "subtask_" plus the subtask's issue key, not
     * its id. On a cache miss it loads the full issue with instanceService.get, which must yield a
     * JiraArtifact, and rewraps its instance as a JiraSubtask. Keys the service cannot resolve are
     * left out of the result.
     */
    public Iterable<IJiraSubtask> getSubtasks() {
        List<IJiraSubtask> subtasks = new ArrayList<>();
        if (this.instance != null && this.instance.hasProperty("subtasks")) {
            ListProperty<Instance> subtaskList = this.instance.propertyAsList("subtasks");
            for (Instance subtaskInstance : subtaskList) {
                var key = (String) subtaskInstance.property("key").get();
                var artifact_ = this.instanceService.searchInCache("subtask_" + key);
                if (artifact_.isPresent()) {
                    subtasks.add((IJiraSubtask) artifact_.get());
                } else {
                    var subtask_ = this.instanceService.get(key);
                    if (subtask_.isPresent()) {
                        var artifact = (JiraArtifact) subtask_.get();
                        var subtask = new JiraSubtask(artifact.getInstance(), this.instanceService);
                        subtasks.add(subtask);
                        this.instanceService.putIntoCache("subtask_" + key, subtask);
                    }
                }
            }
        }
        return subtasks;
    }

    public Iterable<IJiraIssueField> getFields() {
        return null;
    }

    public IJiraIssueField getField(String id) {
        return null;
    }

    public IJiraIssueField getFieldByName(String name) {
        return null;
    }

    /**
     * Cached under "issuetype_" plus the referenced instance's id. convertToResourceLink calls
     * this twice, and the second call is served from the cache.
     */
    public IJiraIssueType getIssueType() {
        if (this.instance != null && this.instance.hasProperty("issuetype")) {
            var property = this.instance.property("issuetype");
            var instance = (Instance) property.value;
            var key = "issuetype_" + (String) instance.property("id").get();
            var artifact_ = this.instanceService.searchInCache(key);
            if (artifact_.isPresent()) {
                return (IJiraIssueType) artifact_.get();
            } else {
                var issueType = new JiraIssueType(instance);
                this.instanceService.putIntoCache(key, issueType);
                return issueType;
            }

        }
        return null;
    }

    /**
     * Same cached lookup under a "project_" prefix, returning null when the project property is
     * missing or empty.
     */
    public IJiraBasicProject getProject() {
        if (this.instance != null && this.instance.hasProperty("project")) {
            var property = this.instance.property("project");
            if (property.value != null) {
                var instance = (Instance) property.value;
                var key = "project_" + (String) instance.property("id").get();
                var artifact_ = this.instanceService.searchInCache(key);
                if (artifact_.isPresent()) {
                    return (IJiraBasicProject) artifact_.get();
                } else {
                    var project = new JiraProject(instance);
                    this.instanceService.putIntoCache(key, project);
                    return project;
                }
            }
        }
        return null;
    }

    public IJiraBasicVotes getVotes() {
        return null;
    }

    /**
     * Versions are cached by their "id" behind a "version_" prefix, as status, users, priority and
     * project are behind their own.
     */
    public Iterable<IJiraVersion> getFixVersions() {
        List<IJiraVersion> versions = new ArrayList<IJiraVersion>();
        if (this.instance != null && this.instance.hasProperty("fixVersions")) {
            ListProperty<Instance> fixVersionList = this.instance.propertyAsList("fixVersions");
            // Result order follows the "fixVersions" list. A duplicate id yields the same cached
            // JiraVersion twice.
            for (Instance versionInstance : fixVersionList) {
                var key = "version_" + (String) versionInstance.property("id").get();
                var artifact_ = this.instanceService.searchInCache(key);
                if (artifact_.isPresent()) {
                    versions.add((IJiraVersion) artifact_.get());
                } else {
                    var version = new JiraVersion(versionInstance);
                    versions.add(version);
                    this.instanceService.putIntoCache(key, version);
                }
            }
            return versions;
        }
        return versions;
    }

    /**
     * Expects a timestamp of the form date, "T", time, ".", fraction, optional zone offset. Exactly
     * one dot is required, otherwise the result is null. The part before the dot is parsed as an
     * ISO local date-time at the offset, or in the JVM default zone when there is none: the
     * fraction is dropped, and "...T10:15:30.000+0100" becomes 09:15:30 UTC. A first part that is
     * not an ISO local date-time throws DateTimeParseException.
     */
    public Date getCreationDate() {
        var creationDate = AccessTools.accessString(this.instance, "created");
        if (creationDate != null) {
            var split = creationDate.split("\\.");
            if (split.length == 2) {
                LocalDateTime dateTime = LocalDateTime.parse(split[0]);
                // Strips the leading fraction digits so that only the offset remains: "000+0100"
                // becomes "+0100", "000Z" becomes "Z", and "000" becomes empty.
                String offset = split[1].replaceFirst("^\\d*", "");
                // ZoneOffset.of accepts forms such as "Z", "+01", "+0100" and "+01:00"; any other
                // leftover text throws DateTimeException.
                return Date.from(dateTime.atZone(offset.isEmpty() ? ZoneId.systemDefault() : ZoneOffset.of(offset)).toInstant());
            }
        }
        return null;
    }

    /**
     * Parses the "updated" property by the same rules as getCreationDate: exactly one dot,
     * fraction dropped, trailing offset or JVM default zone, and null otherwise.
     */
    public Date getUpdateDate() {
        var updateDate = AccessTools.accessString(this.instance, "updated");
        if (updateDate != null) {
            var split = updateDate.split("\\.");
            if (split.length == 2) {
                LocalDateTime dateTime = LocalDateTime.parse(split[0]);
                String offset = split[1].replaceFirst("^\\d*", "");
                return Date.from(dateTime.atZone(offset.isEmpty() ? ZoneId.systemDefault() : ZoneOffset.of(offset)).toInstant());
            }
        }
        return null;
    }

    /**
     * Same rules as getCreationDate, except that a bare date such as "2026-12-24" without a dot
     * gives the start of that day in the JVM default zone.
     */
    public Date getDueDate() {
        var dueDate = AccessTools.accessString(this.instance, "dueDate");
        if (dueDate != null) {
            var split = dueDate.split("\\.");
            if (split.length == 2) {
                LocalDateTime dateTime = LocalDateTime.parse(split[0]);
                String offset = split[1].replaceFirst("^\\d*", "");
                return Date.from(dateTime.atZone(offset.isEmpty() ? ZoneId.systemDefault() : ZoneOffset.of(offset)).toInstant());
            } else if (split.length == 1) {
                // A dotless value that is not a bare ISO date, such as a date-time without a
                // fraction, throws DateTimeParseException here instead of returning null.
                return Date.from(LocalDate.parse(dueDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
        }
        return null;
    }

    public String getDescription() {
        return AccessTools.accessString(this.instance, "description");
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return artifactIdentifier;
    }

    /**
     * Builds an HTML "self" link whose context is the summary and whose title is key, a space,
     * then summary. For example, key "AB-1" and summary "Fix login" give "AB-1 Fix login". A null
     * summary appears as "null" in the title through string concatenation. A missing browser link
     * or issue type becomes an empty string rather than null.
     */
    public ResourceLink convertToResourceLink() {
        var context = getSummary();
        var href = (getBrowserLink() != null) ? getBrowserLink().toString() : "";
        var rel = "self";
        var as = (getIssueType() != null) ? getIssueType().getName() : "";
        var linkType = "html";
        var title = getKey() + " " + getSummary();
        return new ResourceLink(context, href, rel, as, linkType, title);
    }

    /**
     * The service must implement IInstanceService, or the cast throws ClassCastException. The
     * instance is looked up by the identifier's id. When nothing is found, the current instance is
     * kept.
     */
    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        this.instanceService = (IInstanceService<IJiraArtifact>) iArtifactService;
        var instance_ = this.instanceService.getInstance(this.artifactIdentifier.getId());
        if (instance_.isPresent()) {
            this.instance = instance_.get();
        }
    }

    public IArtifact getParentArtifact() {
        return null;
    }

    public void setRemovedAtOriginFlag() {

    }

    public boolean isRemovedAtOrigin() {
        return false;
    }

    /**
     * Nested wrappers are cast to their concrete classes to reach their own asJSON, so a cached
     * object of any other class throws ClassCastException. Dates stay Date objects and "self"
     * stays a URI. Assignee is omitted when absent. A missing reporter causes a
     * NullPointerException, which is caught here and also leaves the "reporter" key out.
     */
    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", this.getId());
        properties.put("key", this.getKey());
        properties.put("creationDate", this.getCreationDate());

        var assignee = this.getAssignee();
        if (assignee != null) {
            properties.put("assignee", ((JiraUser) assignee).asJSON());
        }
        try {
            properties.put("reporter", ((JiraUser) this.getReporter()).asJSON());
        }catch(NullPointerException ne) {
            System.out.println("problem");
        }
            // Issue type, priority, status and project have no such guard, so each must be
            // present, or a NullPointerException escapes asJSON.
            properties.put("issueType", ((JiraIssueType) this.getIssueType()).asJSON());
            properties.put("priority", ((JiraPriority) this.getPriority()).asJSON());
            properties.put("status", ((JiraStatus) this.getStatus()).asJSON());
            properties.put("project", ((JiraProject) this.getProject()).asJSON());
            properties.put("description", this.getDescription());
            properties.put("dueDate", this.getDueDate());
            properties.put("self", this.getSelf());
            properties.put("summary", this.getSummary());
            properties.put("updatedate", this.getUpdateDate());

            // Each of the three lists below is added only when it has at least one element, so an
            // empty list leaves its key absent instead of mapping it to an empty list. getSubtasks
            // may load issues through the service while this runs.
            var issueLinks = this.getIssueLinks();
            if (issueLinks.iterator().hasNext()) {
                var issueLinkList = new ArrayList<Map<String, Object>>();

                for (var issueLink : issueLinks) {
                    issueLinkList.add(((JiraIssueLink) issueLink).asJSON());
                }

                properties.put("issuelinks", issueLinkList);
            }

            var fixVersions = this.getFixVersions();
            if (fixVersions.iterator().hasNext()) {
                var versionList = new ArrayList<Map<String, Object>>();
                for (var version : fixVersions) {
                    versionList.add(((JiraVersion) version).asJSON());
                }
                properties.put("fixVersions", versionList);
            }

            var subtasks = this.getSubtasks();
            if (subtasks.iterator().hasNext()) {
                var subtaskList = new ArrayList<Map<String, Object>>();
                for (var subtask : subtasks) {
                    subtaskList.add(((JiraSubtask) subtask).asJSON());
                }
                properties.put("subtasks", subtaskList);
            }
        return properties;
    }
    /**
     * Compares only identifier and type, so two wrappers around different Instance objects with
     * the same key are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        JiraArtifact that = (JiraArtifact) o;
        return Objects.equals(artifactIdentifier, that.artifactIdentifier)
                && Objects.equals(artifactType, that.artifactType);
    }

    /**
     * Hashes the same two fields that equals compares, which keeps hashCode consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(artifactIdentifier, artifactType);
    }
}
