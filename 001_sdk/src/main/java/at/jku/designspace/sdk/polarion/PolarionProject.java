/*
 * Wraps a design-space Instance holding a project as an IProject artifact and reads each field
 * from the held instance when a getter is called. Three private helpers return strings as stored,
 * parse timestamp strings into longs and unbox flags. They give null, 0 or false when the instance
 * or property is missing. asJSON gathers the getters into a map, renaming some keys, and
 * injectArtifactService uses the identifier fixed in the constructor to fetch a replacement
 * instance.
 */
package at.jku.designspace.sdk.polarion;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.polarion.IPolarionArtifact;
import artifactapi.polarion.IProject;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PolarionProject implements IProject {

    public final static String INSTANCE_TYPE_NAME = "polarion_project";

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    private transient Instance instance;

    public PolarionProject(Instance instance) {
        this.instance = instance;
        // Unlike the other wrappers, this identifier is built from the "name" property, so
        // injectArtifactService looks the project up by its name rather than its id.
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("name").value.toString(), IProject.class.getName());
        this.artifactType = new ArtifactType(IProject.class.getName());
    }

    public boolean isActive() {
        return accessBoolean("active");
    }

    public String getDescription() {
        return accessString("description");
    }

    public long getFinish() {
        return accessDateString("finish");
    }

    public String getId() {
        return accessString("id");
    }

    public String getLocation() {
        return accessString("location");
    }

    public long getLockWorkRecordsDate() {
        // The property read is "lockWorkRecords", although the getter and the JSON key carry a
        // "Date" suffix.
        return accessDateString("lockWorkRecords");
    }

    public String getName() {
        return accessString("name");
    }

    public String getProjectGroupURI() {
        return accessString("projectGroupURI");
    }

    public long getStart() {
        return accessDateString("start");
    }

    public String getTrackerPrefix() {
        return accessString("trackerPrefix");
    }

    public String getUri() {
        return accessString("uri");
    }

    public boolean isUnresolvable() {
        return accessBoolean("unresolvable");
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return artifactIdentifier;
    }

    public ResourceLink convertToResourceLink() {
        // The location is used both as the link target and as the final argument, with "text/xml"
        // as the media type.
        return new ResourceLink("polarion_project", this.getLocation(), "", "", "text/xml", this.getLocation());
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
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
        properties.put("id", getId());
        properties.put("name", getName());
        properties.put("active", isActive());
        properties.put("description", getDescription());
        // Keys are renamed on the way out: getFinish is stored as "finished" and the project group
        // URI as "projectGroupUri".
        properties.put("finished", getFinish());
        properties.put("location", getLocation());
        properties.put("lockWorkRecordsDate", getLockWorkRecordsDate());
        properties.put("projectGroupUri", getProjectGroupURI());
        properties.put("start", getStart());
        properties.put("trackerPrefix", getTrackerPrefix());
        properties.put("uri", getUri());
        return properties;
    }

    /**
     * Returns null for a missing instance, a missing property or a null value; a value that is not
     * a String fails the cast.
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
     * Example: a stored "86400000" yields 86400000L and a missing value gives 0, while text that
     * is not a number makes Long.parseLong throw NumberFormatException.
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
     * A missing or null flag reads as false, which callers cannot tell apart from a stored false.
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
