/*
 * Wraps a design-space Instance holding Polarion user data and exposes it through the IUser
 * interface. Each getter reads one named property of the wrapped instance: scalar values go
 * through AccessTools, and the two URI lists are copied element by element into String arrays. The
 * constructor fixes the artifact identifier from the instance's id property, and
 * injectArtifactService later uses that id to fetch the instance again from an instance service.
 * asJSON gathers the getters' results into one map.
 */
package at.jku.designspace.sdk.polarion;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.polarion.IPolarionArtifact;
import artifactapi.polarion.IUser;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.ListProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PolarionUser implements IUser {

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    /**
     * Marked transient, so Java serialization skips it while artifactIdentifier is kept;
     * injectArtifactService rebinds it through that identifier's id.
     */
    private transient Instance instance;

    public PolarionUser(Instance instance) {
        this.instance = instance;
        // Reads id straight from the property value, so the instance must carry a non-null id or
        // toString throws. The type part of the identifier is the simple name of PolarionArtifact,
        // not of this class.
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), PolarionArtifact.class.getSimpleName());
        this.artifactType = new ArtifactType(IPolarionArtifact.class.getName());
    }

    public Instance getInstance() {
        return instance;
    }

    public String getDescription() {
        return AccessTools.accessString(instance, "description");
    }

    public String getEmail() {
        return AccessTools.accessString(instance, "email");
    }

    public String getHomePageContent() {
        return AccessTools.accessString(instance, "homePageContent");
    }

    public String getId() {
        return AccessTools.accessString(instance, "id");
    }

    public String getName() {
        return AccessTools.accessString(instance, "name");
    }

    /**
     * Returns null when there is no instance, no voteURIs property or a null list value. Otherwise
     * it returns an array holding each element's toString in list order, so an empty list yields a
     * zero-length array.
     */
    public String[] getVoteURIs() {
        String[] vote_uris = null;

        if (this.instance != null && this.instance.hasProperty("voteURIs")) {
            ListProperty listProperty = instance.propertyAsList("voteURIs");
            if (listProperty.value != null) {
                List list = listProperty.get();
                vote_uris = new String[list.size()];

                for (int i = 0; i < list.size(); i++) {
                    vote_uris[i] = list.get(i).toString();
                }
                return vote_uris;
            }
        }
        return vote_uris;
    }

    /**
     * Copies the same way as getVoteURIs, over the property spelled watcheURIs; callers must
     * handle a null result.
     */
    public String[] getWatcheURIs() {
        String[] watch_uris = null;

        if (this.instance != null && this.instance.hasProperty("watcheURIs")) {
            ListProperty listProperty = instance.propertyAsList("watcheURIs");
            if (listProperty.value != null) {
                List list = listProperty.get();
                watch_uris = new String[list.size()];

                for (int i = 0; i < list.size(); i++) {
                    watch_uris[i] = list.get(i).toString();
                }
                return watch_uris;
            }
        }
        return watch_uris;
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
        // The user's uri fills both the second and the last argument, and empty strings and
        // text/xml fill the rest.
        return new ResourceLink("polarion_user", this.getUri(), "", "", "text/xml", this.getUri());
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        // The cast throws ClassCastException unless the service is an IInstanceService. The lookup
        // uses the id fixed at construction. If no instance is found, the current one stays, and
        // it may be null after deserialization.
        IInstanceService<IPolarionArtifact> polarionService = (IInstanceService) iArtifactService;

        Optional<Instance> optionalInstance = polarionService.getInstance(artifactIdentifier.getId());

        if (optionalInstance.isPresent()) {
            this.instance = optionalInstance.get();
        }
    }

    public IArtifact getParentArtifact() {
        return null;
    }

    /**
     * Stores nothing, so isRemovedAtOrigin stays false whatever is called.
     */
    public void setRemovedAtOriginFlag() {
    }

    public boolean isRemovedAtOrigin() {
        return false;
    }

    @Override
    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();

        properties.put("id", this.getId());
        properties.put("uri", this.getUri());
        properties.put("description", this.getDescription());
        properties.put("name", this.getName());
        properties.put("email", this.getEmail());
        properties.put("homePageContent", this.getHomePageContent());
        properties.put("unresolvable", this.isUnresolvable());

        // The voteURIs key is added only for a non-empty array. A null result or a zero-length
        // array, for example from an empty list property, leaves the key out of the map instead of
        // mapping it to an empty list.
        String[] voteUris = this.getVoteURIs();
        if(voteUris != null && voteUris.length > 0){
            ArrayList<String> voteUriList = new ArrayList<>();
            for(String uri : voteUris){
                voteUriList.add(uri);
            }
            properties.put("voteURIs", voteUriList);
        }
        
        // Watch URIs follow the same rule under the key watcheURIs.
        String[] watchUris = this.getWatcheURIs();
        if(watchUris != null && watchUris.length > 0){
            ArrayList<String> watchUriList = new ArrayList<>();
            for(String uri : watchUris){
                watchUriList.add(uri);
            }
            properties.put("watcheURIs", watchUriList);
        }

        return properties;
    }
}
