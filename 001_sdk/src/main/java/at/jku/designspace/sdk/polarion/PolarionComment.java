/*
 * Wraps a design-space Instance holding a comment as an IComment artifact. Scalar getters read
 * through AccessTools, while child comment URIs and tags come from list properties and are
 * converted element by element to String arrays. asJSON collects the scalar values and adds the
 * two lists only when they hold entries. The constructor takes the identifier from the instance's
 * "id", and injectArtifactService uses it to fetch a newer instance.
 */
package at.jku.designspace.sdk.polarion;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.polarion.IComment;
import artifactapi.polarion.IPolarionArtifact;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.ListProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PolarionComment implements IComment {

    public final static String INSTANCE_TYPE_NAME = "polarion_comment";

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    private transient Instance instance;

    public PolarionComment(Instance instance) {
        this.instance = instance;
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), IComment.class.getName());
        this.artifactType = new ArtifactType(IComment.class.getName());
    }

    public long getCreated() {
        // The creation time is read through AccessTools' date accessor and returned as a long.
        return AccessTools.accessDateString(instance,"created");
    }

    public String getId() {
        return AccessTools.accessString(instance, "id");
    }

    public String getParentCommentURI() {
        return AccessTools.accessString(instance, "parentCommentURI");
    }

    public boolean isResolved() {
        return AccessTools.accessBoolean(instance, "resolved");
    }

    public String getText() {
        return AccessTools.accessString(instance, "text");
    }

    public String getTitle() {
        return AccessTools.accessString(instance, "title");
    }

    public String[] getVisibleTo() {
        // Always returns an empty array; the instance is not consulted.
        return new String[0];
    }

    public String getUri() {
        return AccessTools.accessString(instance, "uri");
    }

    public boolean isUnresolvable() {
        return AccessTools.accessBoolean(instance, "unresolvable");
    }

    public String[] getChildCommentURIs() {
        // The result starts as null and stays null when there is no instance or no list value, so
        // callers get null rather than an empty array in those cases.
        String[] result = null;
        if (instance != null) {
            ListProperty listProperty = instance.propertyAsList("childCommentURIs");
            if (listProperty != null && listProperty.value != null) {
                List list = listProperty.get();
                result = new String[list.size()];
                for (int cnt = 0; cnt < list.size(); cnt++) {
                     // Each element is turned into text with toString, so entries that are not
                     // Strings are stored in their string form, and a null element would throw
                     // here.
                     String element = list.get(cnt).toString();
                     result[cnt] = element;
                }
            }
        }
        return result;
    }

    public String[] getTags() {
        // Uses the same conversion as getChildCommentURIs: null when the list is absent, otherwise
        // one string per element in list order.
        String[] result = null;
        if (instance != null) {
            ListProperty listProperty = instance.propertyAsList("tags");
            if (listProperty != null && listProperty.value != null) {
                List list = listProperty.get();
                result = new String[list.size()];
                for (int cnt = 0; cnt < list.size(); cnt++) {
                    String element = list.get(cnt).toString();
                    result[cnt] = element;
                }
            }
        }
        return result;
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
        properties.put("created", getCreated());
        // The map key is spelled "parentCommentUri", while the instance property is
        // "parentCommentURI".
        properties.put("parentCommentUri", getParentCommentURI());
        properties.put("resolved", isResolved());
        properties.put("text", getText());
        String[] uris = getChildCommentURIs();
        // A null array and an empty array both leave the key out of the map, so consumers must
        // treat a missing "childCommentUris" as no children.
        if (uris != null && uris.length > 0) {
            ArrayList<String> childCommentUrisList = new ArrayList<String>();
            for (String uri : uris) {
                childCommentUrisList.add(uri);
            }
            properties.put("childCommentUris", childCommentUrisList);
        }

        // Tags follow the same rule: the "tags" key appears only when at least one tag exists, so
        // for example ["a","b"] becomes a two-element list.
        String[] tags = getTags();
        if (tags != null && tags.length > 0) {
            ArrayList<String> tagList = new ArrayList<String>();
            for (String tag : tags) {
                tagList.add(tag);
            }
            properties.put("tags", tagList);
        }
        return properties;
    }
}
