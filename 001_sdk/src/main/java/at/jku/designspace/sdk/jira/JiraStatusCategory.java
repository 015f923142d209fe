/*
 * Adapts a design-space Instance that holds a Jira status category to IJiraStatusCategory, reading
 * id, key, name and self from the Instance on each call. JiraStatus creates these objects and
 * caches them. The identifier is built from the key property and typed with the IJiraArtifact
 * name, so injectArtifactService refreshes the Instance by key rather than by id.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraStatusCategory;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class JiraStatusCategory implements IJiraStatusCategory, IArtifact {

    /**
     * Transient, so it is not serialized; injectArtifactService finds it again through the key
     * held in the identifier.
     */
    private transient Instance instance;

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;

    public JiraStatusCategory(Instance instance) {
        this.instance = instance;
        // toString() is called on the key value, so the category Instance must carry a non-null
        // key.
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("key").value.toString(), IJiraArtifact.class.getName());
        this.artifactType = new ArtifactType(IJiraArtifact.class.getName());
    }

    public Instance getInstance() {
        return instance;
    }

    @Override
    public Long getId() {
        String id_ = AccessTools.accessString(this.instance, "id");
        if(id_ != null) {
            try {
                // "4" parses directly to 4 and "cat_4" yields 4 from its second part. A string
                // with more than one underscore returns null, and a non-numeric part after a
                // single underscore makes parseLong throw from inside the catch.
                return Long.parseLong(id_);
            } catch (NumberFormatException ne) {
                String[] split = id_.split("_");
                if(split.length == 2) {
                    return Long.parseLong(split[1]);
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public URI getSelf() {
        String uri_ = AccessTools.accessString(this.instance, "self");
        if(uri_ != null) {
            // URI.create throws IllegalArgumentException on a malformed string, so a bad self
            // value surfaces here or from asJSON.
            return URI.create(uri_);
        }
        return null;
    }

    @Override
    public String getKey() {
        return AccessTools.accessString(this.instance, "key");
    }

    @Override
    public String getName() {
        return AccessTools.accessString(this.instance, "name");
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
        IInstanceService<IJiraArtifact> jiraService = (IInstanceService) iArtifactService;
        // The lookup uses the key, not the numeric id; when nothing is found, the current Instance
        // stays.
        Optional<Instance> instance_ = jiraService.getInstance(this.artifactIdentifier.getId());
        if(instance_.isPresent()) {
            this.instance = instance_.get();
        }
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
        // JiraStatus nests this flat map under its statusCategory entry; missing fields appear as
        // null values.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", getId());
        properties.put("key", getKey());
        properties.put("name", getName());
        properties.put("self", getSelf());
        return properties;
    }
}
