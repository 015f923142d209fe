/*
 * Wraps the Instance describing an issue type, reading its id, name, subtask flag, self link and
 * description from named properties on each call. Its identifier pairs the instance's "id" value
 * with the qualified IJiraIssueType class name. injectArtifactService uses that id to fetch the
 * transient instance again from a service, and asJSON collects the getters into a flat map.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraIssueType;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class JiraIssueType implements IJiraIssueType, IArtifact {

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    private transient Instance instance;

    /**
     * The "id" value must be non-null; because toString is used, ids that are not Strings are
     * accepted here.
     */
    public JiraIssueType(Instance instance) {
        this.instance = instance;
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(),
                IJiraIssueType.class.getName());
        this.artifactType = new ArtifactType(IJiraIssueType.class.getName());
    }

    public Instance getInstance() {
        return instance;
    }

    /**
     * Takes the number after a single underscore, so "x_42" gives 42. An id with no underscore, or
     * with more than one, gives null. A non-numeric part after the underscore throws
     * NumberFormatException.
     */
    public Long getId() {
        var id = AccessTools.accessString(this.instance, "id");
        if (id != null) {
            var splits = id.split("_");
            if (splits.length == 2) {
                return Long.parseLong(splits[1]);
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return AccessTools.accessString(this.instance, "name");
    }

    public boolean isSubtask() {
        return AccessTools.accessBoolean(this.instance, "subtask");
    }

    public URI getSelf() {
        var uri = AccessTools.accessString(this.instance, "self");
        if (uri != null) {
            return URI.create(uri);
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

    public ResourceLink convertToResourceLink() {
        return null;
    }

    /**
     * The service must implement IInstanceService, or the cast throws ClassCastException. If no
     * instance is found under the id, the current one is kept.
     */
    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        var jiraService = (IInstanceService<IJiraArtifact>) iArtifactService;
        var instance_ = jiraService.getInstance(this.artifactIdentifier.getId());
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

    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        // The id is entered as the Long from getId, which may be null.
        properties.put("id", this.getId());
        properties.put("description", this.getDescription());
        properties.put("name", this.getName());
        properties.put("self", this.getSelf());
        return properties;
    }
}
