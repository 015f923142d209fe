/*
 * Wraps a design-space Instance that holds an approval and exposes its secure approval comment id
 * and its status as an IApproval artifact. The constructor builds the artifact identifier from the
 * instance's "id" property. The getters read string properties from the held instance on each
 * call, through accessString. The instance field is transient, so after deserialization it is null
 * until injectArtifactService fetches it again by identifier id. asJSON packs the two getters into
 * a map.
 */
package at.jku.designspace.sdk.polarion.polarionapi.implementations;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;

import at.jku.designspace.sdk.polarion.clientservice.interfaces.IPolarionService;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IApproval;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.HashMap;
import java.util.Map;

public class PolarionApproval implements IApproval {

    public static final String INSTANCE_TYPE_NAME = "polarion_approval";

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    /**
     * Skipped by Java serialization; injectArtifactService restores it, and until then both
     * getters return null.
     */
    private transient Instance instance;

    public PolarionApproval(Instance instance){
        this.instance = instance;
        // The instance must have an "id" property with a non-null value, because toString is
        // called on it directly.
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), IApproval.class.getName());
        this.artifactType = new ArtifactType(IApproval.class.getName());
    }
    @Override
    public String getSecureApprovalCommentId() {
        return accessString("secureApprovalCommentId");
    }

    @Override
    public String getStatus() {
        return accessString("status");
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return this.artifactIdentifier;
    }

    public ResourceLink convertToResourceLink() {
        // Only the type name is filled in; the other five fields are empty strings.
        return new ResourceLink(INSTANCE_TYPE_NAME,"","","","","");
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        // Any service that is not an IPolarionService fails this cast with ClassCastException.
        var polarionService = (IPolarionService) iArtifactService;
        var instance_ = polarionService.getInstance(this.artifactIdentifier.getId());
        // If the lookup finds nothing, the previous instance, possibly null, is kept.
        if (instance_.isPresent()) {
            this.instance = instance_.get();
        }
    }

    public ArtifactType getType() {
        return artifactType;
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
        HashMap<String, Object> properties = new HashMap<>();

        // The "id" key carries the secure approval comment id, not the instance's own "id"
        // property.
        properties.put("id", getSecureApprovalCommentId());
        properties.put("status", getStatus());

        return properties;
    }

    private String accessString (String fieldName) {
        String value = null;
        if(this.instance != null) {
            Property property = this.instance.property(fieldName);
            if(property != null && property.value != null) {
                // A property whose value is not a String fails this cast with ClassCastException.
                value = (String)property.value;
            }
        }
        return value;
    }
}
