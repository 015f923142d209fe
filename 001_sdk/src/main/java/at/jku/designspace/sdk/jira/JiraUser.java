/*
 * Adapts a design-space Instance that holds a Jira user to IJiraUser, reading each field from the
 * Instance by property name on every call. The identifier comes from the id property at
 * construction. injectArtifactService uses that id to replace the Instance, and the getters and
 * asJSON then read the new one.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraUser;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class JiraUser implements IJiraUser, IArtifact {

    /**
     * Transient, so it is left out of the serialized form; only the identifier and type survive,
     * and injectArtifactService rebuilds the link by id.
     */
    private transient Instance instance;

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;

    public JiraUser(Instance instance) {
        this.instance = instance;
        // The id property must hold a String for this cast to succeed.
        this.artifactIdentifier = new ArtifactIdentifier((String) instance.property("id").value, IJiraUser.class.getName());
        this.artifactType = new ArtifactType(IJiraUser.class.getName());
    }

    public Instance getInstance() {
        return instance;
    }

    @Override
    public URI getSelf() {
        String uri_ = AccessTools.accessString(this.instance, "self");
        if(uri_ != null) {
            return URI.create(uri_);
        }
        return null;
    }

    @Override
    public String getName() {
        return AccessTools.accessString(this.instance, "name");
    }

    @Override
    public String getDisplayName() {
        return AccessTools.accessString(this.instance, "displayName");
    }

    @Override
    public String getAccoutId() {
        // The method name is fixed by the interface it overrides, while the property it reads is
        // spelled "accountId"; renaming the method here alone would break the override.
        return AccessTools.accessString(this.instance, "accountId");
    }

    @Override
    public String getEmailAddress() {
        return AccessTools.accessString(this.instance, "emailAddress");
    }

    @Override
    public boolean isActive() {
        return AccessTools.accessBoolean(this.instance, "active");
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
        // The service must implement IInstanceService for the raw cast; a lookup that finds
        // nothing leaves the current Instance in place.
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

    /**
     * The keys match the property names read, with accountId filled through getAccoutId; id and
     * active are not included, and missing values are kept as null entries.
     */
    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("displayName", getDisplayName());
        properties.put("emailAddress", getEmailAddress());
        properties.put("name", getName());
        properties.put("accountId", getAccoutId());
        properties.put("self", getSelf());
        return properties;
    }
}
