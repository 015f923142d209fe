/*
 * Presents a design-space Instance holding Polarion revision data through the IRevision interface.
 * Scalar getters read one property each through private helpers that fall back to null, 0 or
 * false. linkedWorkItems turns each linked Instance into an artifact through the Polarion service.
 * For that reason this class keeps the service as well as the instance. The constructor supplies
 * both, and injectArtifactService resets the service and rebinds the instance by the stored id.
 */
package at.jku.designspace.sdk.polarion.polarionapi.implementations;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;

import at.jku.designspace.sdk.polarion.clientservice.interfaces.IPolarionService;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IPolarionArtifact;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IRevision;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PolarionRevision implements IRevision {
	
	public static final String INSTANCE_TYPE_NAME = "polarion_revision";

	private ArtifactIdentifier artifactIdentifier;
	/**
	 * Transient, so after serialization it is null until injectArtifactService sets it.
	 * linkedWorkItems dereferences it for every linked entry.
	 */
	private transient IPolarionService polarionService;
	private ArtifactType artifactType;
	private transient Instance instance;

	public PolarionRevision(Instance instance, IPolarionService polarionService) {
		this.instance = instance;
		this.polarionService = polarionService;
		// Construction requires a non-null instance whose id property holds a non-null value.
		artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), IRevision.class.getName());
		artifactType = new ArtifactType(IRevision.class.getName());
	}

	@Override
	public String getUri() {
		return accessString("uri");
	}
	
	@Override
	public long getCreated() {
		return accessDateString("created");
	}

	@Override
	public boolean isInternalCommit() {
		return accessBoolean("internalCommit");
	}

	@Override
	public String getMessage() {
		return accessString("message");
	}

	@Override
	public String getName() {
		return accessString("name");
	}

	@Override
	public String getRepositoryName() {
		return accessString("repositoryName");
	}

	@Override
	public boolean isUnresolvable() {
		return accessBoolean("unresolvable");
	}

	@Override
	public IPolarionArtifact[] linkedWorkItems() {
		if (this.instance != null) {
			// The linked list property and its value must exist when the instance is set. Each
			// element is cast to Instance. The result has one slot per list entry, in list order.
			List list = this.instance.propertyAsList("linkedWorkItems").get();
			IPolarionArtifact[] linkedWorkItems = new IPolarionArtifact[list.size()];
			// Entries the service cannot resolve stay null
			for (int i = 0; i< list.size(); i++) {
				Instance workItemInstance = (Instance)list.get(i);
				// Resolution is delegated to the service with the key name serviceId. For example,
				// three linked entries of which one cannot be resolved give an array of length 3
				// with one null slot.
				Optional<IArtifact> polarionArtifact = polarionService.get(workItemInstance, "serviceId");
				if (polarionArtifact.isPresent()) {
					linkedWorkItems[i] = (IPolarionArtifact) polarionArtifact.get();
				}
			}
			return linkedWorkItems;
		}
		return new IPolarionArtifact[0];
	}

	@Override
	public ArtifactIdentifier getArtifactIdentifier() {
		return artifactIdentifier;
	}

	public ResourceLink convertToResourceLink() {
		return new ResourceLink(INSTANCE_TYPE_NAME, "", "",
                "","", "");
	}

	@Override
	public void injectArtifactService(IArtifactService iArtifactService) {
		// The service is stored before the lookup so that later calls to linkedWorkItems use the
		// same service. A failed lookup keeps the old instance.
		this.polarionService = (IPolarionService) iArtifactService;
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
        // No id key is written. created is a boxed Long, and the two flags are Booleans.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("uri", this.getUri());
        properties.put("created", this.getCreated());
        properties.put("internalCommit", this.isInternalCommit());
        properties.put("message", this.getMessage());
        properties.put("name", this.getName());
        properties.put("repositoryName", this.getRepositoryName());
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
