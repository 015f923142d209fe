/*
 * Adapts a design-space Instance that holds a Polarion work record to the IWorkRecord artifact
 * interface, reading every field on demand from the instance's named properties instead of copying
 * them. The constructor fixes the identifier from the instance's "id" property and the type from
 * the IWorkRecord class name, and injectArtifactService can later replace the instance with one
 * looked up by that identifier. Each getter goes through one of three private helpers that fall
 * back to null, 0 or false when the instance, the property or its value is missing. asJSON gathers
 * the results of all the getters into one map.
 */
package at.jku.designspace.sdk.polarion.polarionapi.implementations;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;

import at.jku.designspace.sdk.polarion.clientservice.interfaces.IPolarionService;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IWorkRecord;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Implementation of the IWorkRecord interface, representing work record artifacts retrieved from Polarion.
 */
public class PolarionWorkRecord implements IWorkRecord {

	
	public static final String INSTANCE_TYPE_NAME = "polarion_workrecord";
	
	private ArtifactIdentifier artifactIdentifier;
	private ArtifactType artifactType;
	
	/**
	 * Marked transient, so after Java deserialization this is null and every getter returns its
	 * fallback until injectArtifactService supplies an instance.
	 */
	private transient Instance instance;
	
	public PolarionWorkRecord(Instance instance) {
		super();
		this.instance = instance;
		// Unlike the getters, this reads the id property and its value without null checks, so the
		// instance must already carry an id.
		artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), IWorkRecord.class.getName());
		artifactType = new ArtifactType(IWorkRecord.class.getName());
	}
	
	@Override
	public String getComment () {
		return accessString("comment");
	}
	
	@Override
	public long getDate() {
		// The date is stored as a string and parsed, so a stored value of "42" yields 42 and a
		// missing one yields 0.
		return accessDateString("date");
	}
	
	@Override
	public String getId() {
		return accessString("id");
	}
	
	@Override
	public String getTimeSpent() {
		return accessString("timeSpent");
	}
	
	@Override
	public String getRecordType() {
		return accessString("type");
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
		return new ResourceLink(INSTANCE_TYPE_NAME, "", "", "", "", "");
	}

	@Override
	public void injectArtifactService(IArtifactService iArtifactService) {
		// The cast throws ClassCastException for any service that is not an IPolarionService.
		IPolarionService polarionService = (IPolarionService) iArtifactService;
		Optional<Instance> instance_ = polarionService.getInstance(artifactIdentifier.getId());
		// An empty lookup leaves the current instance in place, which may still be null.
		if (instance_.isPresent()) {
			this.instance = instance_.get();
		}
	}

	public ArtifactType getType() {
		return this.artifactType;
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
		properties.put("comment", getComment());
		properties.put("date", getDate());
		properties.put("timeSpent", getTimeSpent());
		properties.put("type", getRecordType());
		properties.put("uri", getUri());
		properties.put("unresolvable", isUnresolvable());
		return properties;
	}
	private String accessString(String fieldName) {
		String returnValue;
		if (instance != null) {
			Property property = instance.property(fieldName);
			if (property != null  && property.value != null) {				
				returnValue = (String) property.value;
				return returnValue;
			} 
		}
		return (String) null;
	}
	
	private long accessDateString(String fieldName) {
		if (instance != null) {
			Property property = instance.property(fieldName);
			if (property != null  && property.value != null) {	
				String longTime = (String) property.value;
				return Long.parseLong(longTime);
			} 
		}
		return 0;
	}
	
	private boolean accessBoolean(String fieldName) {
		if (instance != null) {
			Property property = instance.property(fieldName);
			if (property != null  && property.value != null) {	
				return (Boolean) property.value;
			} 
		}
		return false;
	}
}
