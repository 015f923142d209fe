/*
 * Presents a design-space Instance holding Polarion project data through the IProject interface.
 * Getters read one property each, falling back to null, 0 or false, and date-like fields are
 * parsed from numeric strings into longs. asJSON assembles these values under its own key names.
 * Unlike the id-keyed artifacts, the identifier is built from the name property, so
 * injectArtifactService looks the instance up by project name.
 */
package at.jku.designspace.sdk.polarion.polarionapi.implementations;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;

import at.jku.designspace.sdk.polarion.clientservice.interfaces.IPolarionService;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IProject;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PolarionProject implements IProject {
	
	public static final String INSTANCE_TYPE_NAME = "polarion_project";

	private ArtifactIdentifier artifactIdentifier;

	private ArtifactType artifactType;
	private transient Instance instance;

	public PolarionProject(Instance instance) {
		this.instance = instance;
		// Keys the identifier on the name property, not id. The name must be non-null or
		// construction throws a NullPointerException.
		artifactIdentifier = new ArtifactIdentifier(instance.property("name").value.toString(), IProject.class.getName());
		artifactType = new ArtifactType(IProject.class.getName());
	}

	@Override
	public boolean isActive() {
		return accessBoolean("active");
	}

	@Override
	public String getDescription() {
		return accessString("description");
	}

	@Override
	public long getFinish() {
		return accessDateString("finish");
	}

	@Override
	public String getId() {
		return accessString("id");
	}

	@Override
	public String getLocation() {
		return accessString("location");
	}

	@Override
	public long getLockWorkRecordsDate() {
		// The method name mentions a date, but it reads the property lockWorkRecords.
		return accessDateString("lockWorkRecords");
	}

	@Override
	public String getName() {
		return accessString("name");
	}

	@Override
	public String getProjectGroupURI() {
		return accessString("projectGroupURI");
	}

	@Override
	public long getStart() {
		return accessDateString("start");
	}

	@Override
	public String getTrackerPrefix() {
		return accessString("trackerPrefix");
	}

	@Override
	public String getUri() {
		return accessString("uri");
	}

	@Override
	public boolean isUnresolvable() {
		return accessBoolean("unresolvable");
	}

	@Override
	public ArtifactIdentifier getArtifactIdentifier() {
		return artifactIdentifier;
	}

	public ResourceLink convertToResourceLink() {
		// The location fills both the second and the last argument, with MIME type text/xml. Both
		// are null when location is absent.
		return new ResourceLink(INSTANCE_TYPE_NAME, this.getLocation(), "",
                "","text/xml", this.getLocation());
	}

	@Override
	public void injectArtifactService(IArtifactService iArtifactService) {
		IPolarionService polarionService = (IPolarionService) iArtifactService;
	    // Because the identifier holds the name, this lookup goes by project name. A failed lookup
	    // keeps the existing instance.
	    Optional<Instance> foundInstance = polarionService.getInstance(this.artifactIdentifier.getId());
		if (foundInstance.isPresent()) {
	        this.instance = foundInstance.get();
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
        // Some keys differ from the getters: finish is stored as finished, and the group URI as
        // projectGroupUri. Long fields are boxed, and a missing field yields 0.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", this.getId());
        properties.put("name", this.getName());
        properties.put("active", this.isActive());
        properties.put("description", this.getDescription());
        properties.put("finished", this.getFinish());
        properties.put("location",this.getLocation());
        properties.put("lockWorkRecordsDate", this.getLockWorkRecordsDate());
        properties.put("projectGroupUri", this.getProjectGroupURI());
        properties.put("start", this.getStart());
        properties.put("trackerPrefix", this.getTrackerPrefix());
        properties.put("uri", this.getUri());

        return properties;
    }
	
	private String accessString (String fieldName) {
		if (this.instance != null) {
			Property property = this.instance.property(fieldName);
			if (property != null) {
				if (property.value != null) {
					return (String)property.value;
				}
			}
		}
		return null;
	}
	
	// Values are stored as strings holding a long (e.g. epoch millis)
	private long accessDateString (String fieldName) {
		if (this.instance != null) {
			Property property = this.instance.property(fieldName);
			if (property != null) {
				if (property.value != null) {
					String longTime = (String)property.value;
					return Long.parseLong(longTime);
				}
			}
		}
		return 0L;
	}
	
	private boolean accessBoolean (String fieldName) {
		if (this.instance != null) {
			Property property = this.instance.property(fieldName);
			if (property != null) {
				if (property.value != null) {
					// A non-Boolean value fails this cast with a ClassCastException.
					return (Boolean)property.value;
				}
			}
		}
		return false;
	}
}
