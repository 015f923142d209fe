/*
 * Presents a design-space Instance holding Polarion comment data through the IComment interface.
 * Scalar getters read one property each through private helpers that fall back to null, 0 or
 * false. The child-comment URI list and the tag list are copied element by element into String
 * arrays. asJSON combines the scalar values with those lists, adding a list only when it is
 * non-empty. The identifier is built from the id property at construction, and
 * injectArtifactService can rebind the instance by that id.
 */
package at.jku.designspace.sdk.polarion.polarionapi.implementations;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;

import at.jku.designspace.sdk.polarion.clientservice.interfaces.IPolarionService;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IComment;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.ListProperty;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PolarionComment implements IComment {
	
	public static final String INSTANCE_TYPE_NAME = "polarion_comment";

	private ArtifactIdentifier artifactIdentifier;

	private ArtifactType artifactType;
	private transient Instance instance;

	public PolarionComment(Instance instance) {
		this.instance = instance;
		// A NullPointerException is thrown if the instance is null or its id value is null.
		artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), IComment.class.getName());
		artifactType = new ArtifactType(IComment.class.getName());
	}

	@Override
	public long getCreated() {
		return accessDateString("created");
	}

	@Override
	public String getId() {
		return accessString("id");
	}

	@Override
	public String getParentCommentURI() {
		return accessString("parentCommentURI");
	}

	@Override
	public boolean isResolved() {
		return accessBoolean("resolved");
	}

	@Override
	public String getText() {
		return accessString("text");
	}

	@Override
	public String getTitle() {
		return accessString("title");
	}

	@Override
	public String[] getVisibleTo() {
		// Visibility information is not available
		return new String[] {};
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
	public String[] getChildCommentURIs() {
		// Starts out null and stays null unless the instance, the list property and its value all
		// exist. Each element's toString() fills the array in order, so ["a","b"] gives {"a","b"}
		// and an empty list gives an empty array.
		String[] comments = null;
		if (this.instance != null) {
			ListProperty listProperty = this.instance.propertyAsList("childCommentURIs");
			if (listProperty != null) {
				if(listProperty.value != null) {
					List list = listProperty.get();
					comments= new String[list.size()];
					for (int i=0; i< list.size(); i++) {
						comments[i] = list.get(i).toString();
					}
					return comments;
				}
			}
		}
		return comments;
	}

	@Override
	public String[] getTags() {
		// Uses the same null-versus-array rules as getChildCommentURIs.
		String[] tags = null;
		if (this.instance != null) {
			ListProperty listProperty = this.instance.propertyAsList("tags");
			if (listProperty != null) {
				if(listProperty.value != null) {
					List list = listProperty.get();
					tags= new String[list.size()];
					for (int i=0; i< list.size(); i++) {
						tags[i] = list.get(i).toString();
					}
					return tags;
				}
			}
		}
		return tags;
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
		// The cast requires an IPolarionService. If the lookup by id is empty, the current
		// instance is left unchanged.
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
        // The parent URI is stored under the key parentCommentUri, which is spelled differently
        // from the property name parentCommentURI. created is a boxed Long, and resolved is a
        // Boolean.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", this.getId());
        properties.put("created", this.getCreated());
        properties.put("parentCommentUri", this.getParentCommentURI());
        properties.put("resolved", this.isResolved());
        properties.put("text", this.getText());

		String[] uris = this.getChildCommentURIs();
		// The check catches both null and empty arrays, so the childCommentUris key exists only
		// when at least one child URI does.
		if (uris != null && uris.length > 0) {
			ArrayList<String> childCommentUrisList = new ArrayList<>();
			for (String uri : uris) {
				childCommentUrisList.add(uri);
			}
			properties.put("childCommentUris", childCommentUrisList);
		}

    	String[] tags = this.getTags();
		// Follows the same rule for tags: the key is added only when at least one tag exists.
		if (tags != null && tags.length > 0) {
			ArrayList<String> tagList = new ArrayList<>();
			for (String tag : tags) {
				tagList.add(tag);
			}
			properties.put("tags", tagList);
		}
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
					// Unboxing requires a Boolean value. Any other type causes a
					// ClassCastException.
					return (Boolean)property.value;
				}
			}
		}
		return false;
	}
}
