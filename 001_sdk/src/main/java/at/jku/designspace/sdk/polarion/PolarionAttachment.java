/*
 * Wraps a design-space Instance holding a file attachment as an IAttachment artifact and reads
 * each field from the held instance when a getter is called. Three private helpers do the reading:
 * strings pass through, numeric fields stored as text are parsed to long, and flags are cast to
 * boolean. Each helper falls back to null, 0 or false when the instance or property is absent.
 * asJSON gathers the getters into a map, and injectArtifactService replaces the held instance with
 * one looked up by the identifier fixed in the constructor.
 */
package at.jku.designspace.sdk.polarion;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.polarion.IAttachment;
import artifactapi.polarion.IPolarionArtifact;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PolarionAttachment implements IAttachment {

    public final static String INSTANCE_TYPE_NAME = "polarion_attachment";

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    private transient Instance instance;

    public PolarionAttachment(Instance instance) {
        this.instance = instance;
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), IAttachment.class.getName());
        this.artifactType = new ArtifactType(IAttachment.class.getName());
    }

    public String getFilename() {
        return accessString("filename");
    }

    public String getId() {
        return accessString("id");
    }

    public long getLength() {
        // Length is stored as a string and parsed the same way as the timestamp, so a missing
        // value gives 0.
        return accessDateString("length");
    }

    public String getTitle() {
        return accessString("title");
    }

    public long getUpdated() {
        return accessDateString("updated");
    }

    public String getUri() {
        return accessString("uri");
    }

    public String getUrl() {
        return accessString("url");
    }

    public boolean isUnresolvable() {
        return accessBoolean("unresolvable");
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return artifactIdentifier;
    }

    public ResourceLink convertToResourceLink() {
        // The URL is used both as the link target and as the last argument, and a null URL is
        // passed through as null.
        return new ResourceLink("polarion_attachment", this.getUrl(), "", "", "text/xml", this.getUrl());
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        IInstanceService<IPolarionArtifact> polarionService = (IInstanceService<IPolarionArtifact>) iArtifactService;
        // The lookup uses the id captured at construction, so a later change to the instance's
        // "id" does not affect which instance is fetched.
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
        properties.put("id", getId());
        properties.put("filename", getFilename());
        properties.put("length", getLength());
        properties.put("title", getTitle());
        properties.put("updated", getUpdated());
        properties.put("filename", getFilename());
        properties.put("url", getUrl());
        properties.put("uri", getUri());
        properties.put("unresolvable", isUnresolvable());
        return properties;
    }

    /**
     * Returns null when there is no instance, the property is missing or its value is null; a
     * value that is not a String makes the cast throw ClassCastException.
     */
    private String accessString(String fieldName) {
        if (instance != null && instance.hasProperty(fieldName)) {
            Property property = instance.property(fieldName);
            if (property.value != null) {
                return (String) property.value;
            }
        }
        return null;
    }

    /**
     * Example: a stored value "2048" yields 2048L and a missing property yields 0, while text that
     * is not a whole number, such as "12.5", makes Long.parseLong throw NumberFormatException.
     */
    private long accessDateString(String fieldName) {
        if (instance != null && instance.hasProperty(fieldName)) {
            Property property = instance.property(fieldName);
            if (property.value != null) {
                String longTime = (String) property.value;
                return Long.parseLong(longTime);
            }
        }
        return 0;
    }

    /**
     * The cast unboxes a Boolean value, and a null or missing value yields false, so callers
     * cannot tell absence from an explicit false.
     */
    private boolean accessBoolean(String fieldName) {
        if (instance != null && instance.hasProperty(fieldName)) {
            Property property = instance.property(fieldName);
            if (property.value != null) {
                return (boolean) property.value;
            }
        }
        return false;
    }
}
