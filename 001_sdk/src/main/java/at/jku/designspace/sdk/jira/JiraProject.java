/*
 * Wraps a design-space Instance that holds a Jira project and exposes it through
 * IJiraBasicProject. Each getter reads a named property from the Instance on every call, so values
 * follow the current Instance rather than a snapshot. The constructor fixes the artifact
 * identifier from the instance's id. injectArtifactService later swaps in a fresh Instance found
 * by that id, and the getters and asJSON then read from whichever Instance is current.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraBasicProject;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class JiraProject implements IJiraBasicProject, IArtifact {

    /**
     * Transient, so it is left out of the serialized form while the identifier and type stay in;
     * injectArtifactService restores it by looking the id up again.
     */
    private transient Instance instance;

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;

    public JiraProject(Instance instance) {
        this.instance = instance;
        // The id property must hold a String, or this cast throws ClassCastException; the same
        // value becomes the lookup id used by injectArtifactService.
        this.artifactIdentifier = new ArtifactIdentifier((String) instance.property("id").value, IJiraBasicProject.class.getName());
        this.artifactType = new ArtifactType(IJiraBasicProject.class.getName());
    }

    public Instance getInstance() {
        return instance;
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
        // The service passed in must implement IInstanceService, or the raw cast throws
        // ClassCastException; when getInstance finds nothing, the current Instance is kept.
        IInstanceService<IJiraArtifact> jiraService = (IInstanceService) iArtifactService;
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

    @Override
    public URI getSelf() {
        String uri_ = AccessTools.accessString(this.instance, "self");
        if(uri_ != null) {
            // URI.create throws IllegalArgumentException if the stored string is not a valid URI.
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
    public Long getId() {
        String id_ = AccessTools.accessString(this.instance, "id");
        if(id_ != null) {
            try {
                // A plain id such as "10002" parses directly; "project_10002" splits into two
                // parts and yields 10002; "a_b_1" has three parts and returns null.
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

    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", getId());
        properties.put("key", getKey());
        properties.put("name", getName());
        // HashMap accepts null values, so a missing field shows up as a null entry rather than an
        // absent key.
        properties.put("self", getSelf());
        return properties;
    }
}
