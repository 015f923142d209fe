/*
 * Wraps a design-space Instance holding an approval record so it can be handled as an IApproval
 * artifact. The constructor fixes the identifier from the instance's "id" property, and the
 * getters read live values from the held instance through AccessTools. asJSON puts those values
 * into a map, and injectArtifactService can later swap in an instance fetched from the service by
 * that identifier.
 */
package at.jku.designspace.sdk.polarion;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.polarion.IApproval;
import artifactapi.polarion.IPolarionArtifact;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PolarionApproval implements IApproval {

    public final static String INSTANCE_TYPE_NAME = "polarion_approval";

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    /**
     * Marked transient, so it is left out when the object is serialized, which is why
     * injectArtifactService looks it up again by identifier.
     */
    private transient Instance instance;

    public PolarionApproval(Instance instance) {
        this.instance = instance;
        // The identifier pairs the instance's "id" value as text with the interface's class name;
        // a null id value makes toString throw here.
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), IApproval.class.getName());
        this.artifactType = new ArtifactType(IApproval.class.getName());
    }

    public String getSecureApprovalCommentId() {
        return AccessTools.accessString(instance, "secureApprovalCommentId");
    }

    public String getStatus() {
        return AccessTools.accessString(instance, "status");
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return artifactIdentifier;
    }

    public ResourceLink convertToResourceLink() {
        return new ResourceLink("polarion_approval", "", "", "", "", "");
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        // The cast assumes the injected service is an IInstanceService, and any other service type
        // throws ClassCastException; if no instance matches the identifier, the current instance
        // is kept.
        IInstanceService<IPolarionArtifact> polarionService = (IInstanceService<IPolarionArtifact>) iArtifactService;
        Optional<Instance> foundInstance = polarionService.getInstance(artifactIdentifier.getId());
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
        // The map's "id" entry comes from secureApprovalCommentId, not from the "id" property used
        // for the identifier.
        properties.put("id", getSecureApprovalCommentId());
        properties.put("status", getStatus());
        return properties;
    }
}
