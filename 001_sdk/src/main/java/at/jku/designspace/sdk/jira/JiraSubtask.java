/*
 * Adapts a design-space Instance that holds a Jira subtask to IJiraSubtask. It reads key, self and
 * summary directly and resolves status and issue type as nested Instances through the instance
 * service's cache. Each nested object is built at most once per cache key and then shared.
 * getSubtask caches a full JiraArtifact over this same Instance under the bare subtask key. The
 * identifier is the key property, and injectArtifactService swaps in a fresh Instance and service
 * by that key. The cache-backed getters need a service from the constructor or from injection.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraIssueType;
import artifactapi.jira.subtypes.IJiraStatus;
import artifactapi.jira.subtypes.IJiraSubtask;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class JiraSubtask implements IJiraSubtask, IArtifact {

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    private transient Instance instance;
    /**
     * Transient together with the Instance; after deserialization, both come back only through
     * injectArtifactService.
     */
    private transient IInstanceService<IJiraArtifact> instanceService;

    public JiraSubtask(Instance instance, IInstanceService<IJiraArtifact> instanceService) {
        this.instance = instance;
        this.instanceService = instanceService;
        // toString() is called on the key value, so it must be non-null; the same key serves as
        // the lookup id for injection and as the cache key in getSubtask.
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("key").value.toString(), IJiraArtifact.class.getName());
        this.artifactType = new ArtifactType(IJiraArtifact.class.getName());
    }

    public Instance getInstance() {
        return instance;
    }

    /**
     * When present, the status property must hold an Instance with a String id. That id behind a
     * "status_" prefix is the cache key, so every subtask with the same status shares one JiraStatus.
     */
    @Override
    public IJiraStatus getStatus() {
        if(this.instance != null) {
            if(this.instance.hasProperty("status")) {
                Property property = this.instance.property("status");
                Instance instance_ = (Instance) property.value;
                String key = "status_" + (String) instance_.property("id").get();
                Optional<IArtifact> artifact_ = this.instanceService.searchInCache(key);
                if(artifact_.isPresent()) {
                    return (IJiraStatus) artifact_.get();
                } else {
                    // The new status receives this subtask's service, so its own category lookup
                    // reads and fills the same cache.
                    JiraStatus status = new JiraStatus(instance_, this.instanceService);
                    this.instanceService.putIntoCache(key, status);
                    return status;
                }
            }
        }
        return null;
    }

    @Override
    public String getIssueKey() {
        return AccessTools.accessString(this.instance, "key");
    }

    @Override
    public URI getIssueUri() {
        String uri_ = AccessTools.accessString(this.instance, "self");
        if(uri_ != null) {
            return URI.create(uri_);
        }
        return null;
    }

    @Override
    public String getSummary() {
        return AccessTools.accessString(this.instance, "summary");
    }

    @Override
    public IJiraIssueType getIssueType() {
        if(this.instance != null) {
            if(this.instance.hasProperty("issuetype")) {
                Property property = this.instance.property("issuetype");
                // A present issuetype property must hold a non-null Instance whose id is a String,
                // since both are dereferenced without a check.
                Instance instance_ = (Instance) property.value;
                String key = "issuetype_" + (String) instance_.property("id").get();
                // The cache key is the issue type id behind an "issuetype_" prefix, apart from
                // statuses and categories in the same cache.
                Optional<IArtifact> artifact_ = this.instanceService.searchInCache(key);
                if(artifact_.isPresent()) {
                    return (IJiraIssueType) artifact_.get();
                } else {
                    // Unlike a status, the issue type is built from its Instance alone, with no
                    // service handed to it.
                    JiraIssueType issueType = new JiraIssueType(instance_);
                    this.instanceService.putIntoCache(key, issueType);
                    return issueType;
                }
            }
        }
        return null;
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return artifactIdentifier;
    }

    @Override
    public ResourceLink convertToResourceLink() {
        return null;
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        // Both the service and the Instance are replaced; the old Instance stays if the lookup by
        // key finds nothing.
        this.instanceService = (IInstanceService) iArtifactService;
        Optional<Instance> instance_ = this.instanceService.getInstance(this.artifactIdentifier.getId());
        if(instance_.isPresent()) {
            this.instance = instance_.get();
        }
    }

    @Override
    public Optional<IJiraArtifact> getSubtask() {
        if(this.instance != null) {
            // The cache key is the bare issue key, for example "PROJ-7", with no prefix, unlike
            // the status and issue type entries.
            String key = (String) this.instance.property("key").get();
            Optional<IArtifact> artifact_ = this.instanceService.searchInCache(key);
            if(artifact_.isPresent()) {
                return Optional.of((IJiraArtifact)artifact_.get());
            } else {
                // Wraps this subtask's own Instance, so the artifact sees the same property values
                // as this object.
                JiraArtifact artifact = new JiraArtifact(this.instance, this.instanceService);
                this.instanceService.putIntoCache(key, artifact);
                return Optional.of(artifact);
            }
        }
        // Empty only when no Instance is set.
        return Optional.empty();
    }

    @Override
    public IArtifact getParentArtifact() {
        return null;
    }

    @Override
    public void setRemovedAtOriginFlag() {

    }

    @Override
    public boolean isRemovedAtOrigin() {
        return false;
    }

    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("key", getIssueKey());
        properties.put("uri", getIssueUri());
        properties.put("summary", getSummary());
        // The issue type and the status must both be present, because their results are cast to
        // the concrete classes and their asJSON is called without a null check.
        properties.put("issueType", ((JiraIssueType)getIssueType()).asJSON());
        properties.put("status", ((JiraStatus)getStatus()).asJSON());
        return properties;
    }
}
