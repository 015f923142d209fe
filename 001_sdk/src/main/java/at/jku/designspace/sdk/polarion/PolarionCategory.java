/*
 * Wraps a design-space Instance holding a category as an ICategory artifact. Getters read
 * description, id, name, uri and the unresolvable flag from the held instance through AccessTools,
 * and asJSON copies those five values into a map. The identifier is fixed from the instance's "id"
 * at construction. injectArtifactService uses that identifier to fetch a replacement instance from
 * the service when one exists.
 */
package at.jku.designspace.sdk.polarion;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.polarion.ICategory;
import artifactapi.polarion.IPolarionArtifact;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PolarionCategory implements ICategory {

    public final static String INSTANCE_TYPE_NAME = "polarion_category";

    private ArtifactType artifactType;
    private ArtifactIdentifier artifactIdentifier;
    /**
     * Excluded from serialization, so after an object is deserialized the instance has to be
     * restored through injectArtifactService before the getters can read from it.
     */
    private transient Instance instance;

    public PolarionCategory(Instance instance) {
        this.instance = instance;
        // Because the id is taken as value.toString(), a null "id" value throws
        // NullPointerException during construction.
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), ICategory.class.getName());
        this.artifactType = new ArtifactType(ICategory.class.getName());
    }

    public String getDescription() {
        return AccessTools.accessString(instance, "description");
    }

    public String getId() {
        return AccessTools.accessString(instance, "id");
    }

    public String getName() {
        return AccessTools.accessString(instance, "name");
    }

    public String getUri() {
        return AccessTools.accessString(instance, "uri");
    }

    public boolean isUnresolvable() {
        return AccessTools.accessBoolean(instance, "unresolvable");
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return artifactIdentifier;
    }

    public ResourceLink convertToResourceLink() {
        // The link carries only the type name, and every other field is an empty string.
        return new ResourceLink(INSTANCE_TYPE_NAME, "", "", "", "", "");
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        IInstanceService<IPolarionArtifact> polarionService = (IInstanceService<IPolarionArtifact>) iArtifactService;
        Optional<Instance> foundInstance = polarionService.getInstance(artifactIdentifier.getId());
        // When no instance is found, the object keeps the one it already holds.
        if (foundInstance.isPresent()) {
            instance = foundInstance.get();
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

    @Override
    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("id", getId());
        properties.put("name", getName());
        properties.put("description", getDescription());
        properties.put("uri", getUri());
        properties.put("unresolvable", isUnresolvable());
        return properties;
    }
}
