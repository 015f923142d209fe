/*
 * Presents a design-space Instance holding Polarion attachment data through the IAttachment
 * interface. Each getter reads one named property through a private helper that yields null, 0 or
 * false when the instance, the property or its value is missing. asJSON builds its map from those
 * getters. The identifier and type are fixed from the instance's id at construction, while
 * injectArtifactService can swap in a fresh instance fetched by that id.
 */
package at.jku.designspace.sdk.polarion.polarionapi.implementations;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;

import at.jku.designspace.sdk.polarion.clientservice.interfaces.IPolarionService;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IAttachment;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PolarionAttachment implements IAttachment {
	
	public static final String INSTANCE_TYPE_NAME = "polarion_attachment";
	
	private ArtifactIdentifier artifactIdentifier;
	
	private ArtifactType artifactType;
	/**
	 * Being transient, this is skipped when the object is serialized. A deserialized copy
	 * therefore reads null, 0 or false everywhere until injectArtifactService binds an instance
	 * again.
	 */
	private transient Instance instance;
	
	public PolarionAttachment(Instance instance) {
		this.instance = instance;
		// The instance and its id property must both be non-null, and so must the property's
		// value, because value.toString() is called directly.
		artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), IAttachment.class.getName());
		artifactType = new ArtifactType(IAttachment.class.getName());
	}

	@Override
	public String getFilename() {
		return accessString("filename");
	}

	@Override
	public String getId() {
		return accessString("id");
	}

	@Override
	public long getLength() {
		// Length shares the long parser: a numeric string such as "42" becomes 42, and an absent
		// value gives 0.
		return accessDateString("length");
	}

	@Override
	public String getTitle() {
		return accessString("title");
	}

	@Override
	public long getUpdated() {
		return accessDateString("updated");
	}

	@Override
	public String getUri() {
		return accessString("uri");
	}

	@Override
	public String getUrl() {
		return accessString("url");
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
		// The attachment URL goes in as both the second and the last argument, with MIME type
		// text/xml. Both are null when the url property is absent.
		return new ResourceLink(INSTANCE_TYPE_NAME, this.getUrl(), "",
                "","text/xml", this.getUrl());
	}

	@Override
	public void injectArtifactService(IArtifactService iArtifactService) {
		// The cast requires an IPolarionService. If the lookup by id finds nothing, the current
		// instance is kept.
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

	public void setRemovedAtOriginFlag() {
	}

	public boolean isRemovedAtOrigin() {
		return false;
	}
	
	@Override
    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", this.getId());
        properties.put("filename", this.getFilename());
        properties.put("length", this.getLength());
        properties.put("title", this.getTitle());
        properties.put("updated", this.getUpdated());
        properties.put("filename", this.getFilename());
        properties.put("url", this.getUrl());
        properties.put("uri", this.getUri());
        properties.put("unresolvable", this.isUnresolvable());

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
					return (Boolean)property.value;
				}
			}
		}
		return false;
	}
}
