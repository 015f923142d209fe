/*
 * Presents a design-space Instance holding Polarion category data through the ICategory interface.
 * String getters return null and isUnresolvable returns false whenever the instance, the property
 * or its value is missing. asJSON collects the getter results into a map keyed by property name.
 * The identifier comes from the id property at construction, and injectArtifactService can replace
 * the instance with one found by that id.
 */
package at.jku.designspace.sdk.polarion.polarionapi.implementations;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;

import at.jku.designspace.sdk.polarion.clientservice.interfaces.IPolarionService;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.ICategory;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PolarionCategory implements ICategory {
	
	public static final String INSTANCE_TYPE_NAME = "polarion_category";
	
	private ArtifactType artifactType;
	private ArtifactIdentifier artifactIdentifier;
	private transient Instance instance;
	
	public PolarionCategory(Instance instance) {
		this.instance = instance;
		// The instance must be non-null and its id property must have a non-null value, or
		// construction fails with a NullPointerException.
		artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), ICategory.class.getName());
		artifactType = new ArtifactType(ICategory.class.getName());
	}

	@Override
	public String getDescription() {
		return accessString("description");
	}

	@Override
	public String getId() {
		return accessString("id");
	}

	@Override
	public String getName() {
		return accessString("name");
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
		
		// Every field besides the type name is an empty string, so the link identifies only the
		// kind of artifact.
		return new ResourceLink(INSTANCE_TYPE_NAME, "", "",
				"", "", "");
	}

	@Override
	public void injectArtifactService(IArtifactService iArtifactService) {
		// Requires the service to be an IPolarionService. When no instance matches the stored id,
		// the old instance stays in place.
		IPolarionService polarionService = (IPolarionService) iArtifactService;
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

	/**
	 * Removal at origin is not tracked: this does nothing, and isRemovedAtOrigin always answers
	 * false.
	 */
	public void setRemovedAtOriginFlag() {
	}

	public boolean isRemovedAtOrigin() {
		return false;
	}
	
	@Override
    public Map<String, Object> asJSON() {
        // Absent strings become null map values. unresolvable is stored as a Boolean.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", this.getId());
        properties.put("name", this.getName());
        properties.put("description", this.getDescription());
        properties.put("uri", this.getUri());
        properties.put("unresolvable", this.isUnresolvable());

        return properties;
    }
	
	/**
	 * A value that is present but not a String causes a ClassCastException at the cast.
	 */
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
	
	private boolean accessBoolean (String fieldName) {
		if (this.instance != null) {
			Property property = this.instance.property(fieldName);
			if (property != null) {
				if (property.value != null) {
					return (Boolean)property.value;
				}
			}
		}
		return false;
	}

}
