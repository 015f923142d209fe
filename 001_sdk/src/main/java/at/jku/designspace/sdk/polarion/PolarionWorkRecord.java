/*
 * Wraps a design-space Instance holding a Polarion work record and exposes it as an IWorkRecord.
 * Getters read single named properties through AccessTools: the date comes back as a long from the
 * date property, and the record type is taken from the property named type. The identifier is
 * fixed at construction from the id property, with the full IWorkRecord name as its type, and
 * injectArtifactService fetches the instance again by that id. asJSON collects every getter's
 * result into one map.
 */
package at.jku.designspace.sdk.polarion;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.polarion.IPolarionArtifact;
import artifactapi.polarion.IWorkRecord;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PolarionWorkRecord implements IWorkRecord {

    /**
     * Type name given to the resource link built by convertToResourceLink.
     */
    public static final String INSTANCE_TYPE_NAME = "polarion_workrecord";

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    private transient Instance instance;

    public PolarionWorkRecord(Instance instance) {
        this.instance = instance;
        // The instance must carry a non-null id property value, or toString throws and
        // construction fails.
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), IWorkRecord.class.getName());
        this.artifactType = new ArtifactType(IWorkRecord.class.getName());
    }

    public String getComment() {
        return AccessTools.accessString(instance, "comment");
    }

    public long getDate() {
        return AccessTools.accessDateString(instance, "date");
    }

    public String getId() {
        return AccessTools.accessString(instance, "id");
    }

    public String getTimeSpent() {
        return AccessTools.accessString(instance, "timeSpent");
    }

    public String getRecordType() {
        return AccessTools.accessString(instance, "type");
    }

    public String getUri() {
        return AccessTools.accessString(instance, "uri");
    }

    public boolean isUnresolvable() {
        return AccessTools.accessBoolean(instance, "unresolvable");
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return this.artifactIdentifier;
    }

    public ResourceLink convertToResourceLink() {
        // No uri is carried here: every argument except the type name is an empty string.
        return new ResourceLink(INSTANCE_TYPE_NAME, "", "", "", "", "");
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        IInstanceService<IPolarionArtifact> polarionService = (IInstanceService) iArtifactService;

        // Looks up by the id fixed at construction. An absent result keeps the current instance,
        // which, being transient, stays null after Java deserialization until this lookup finds
        // it.
        Optional<Instance> optionalInstance = polarionService.getInstance(artifactIdentifier.getId());

        if (optionalInstance.isPresent()) {
            this.instance = optionalInstance.get();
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
        // All seven keys are always put, holding whatever the getters return; date is stored boxed
        // as a Long.
        HashMap<String, Object> properties = new HashMap<>();

        properties.put("id", this.getId());
        properties.put("comment", this.getComment());
        properties.put("date", this.getDate());
        properties.put("timeSpent", this.getTimeSpent());
        properties.put("type", this.getRecordType());
        properties.put("uri", this.getUri());
        properties.put("unresolvable", this.isUnresolvable());

        return properties;
    }
}
