/*
 * Wraps the Instance describing a priority, reading its name and self link from named properties
 * on each call and deriving a numeric id. The identifier pairs the "id" value with the qualified
 * IJiraBasicPriority class name, and injectArtifactService fetches the transient instance again by
 * that id. asJSON collects id, name and self into a map.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraBasicPriority;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class JiraPriority implements IJiraBasicPriority, IArtifact {

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    private transient Instance instance;

    /**
     * The "id" value is cast to String, so an id that is not a String throws ClassCastException.
     */
    public JiraPriority(Instance instance) {
        this.instance = instance;
        this.artifactIdentifier = new ArtifactIdentifier((String) instance.property("id").value,
                IJiraBasicPriority.class.getName());
        this.artifactType = new ArtifactType(IJiraBasicPriority.class.getName());
    }

    public Instance getInstance() {
        return instance;
    }

    public URI getSelf() {
        var uri = AccessTools.accessString(this.instance, "self");
        if (uri != null) {
            return URI.create(uri);
        }
        return null;
    }

    public String getName() {
        return AccessTools.accessString(this.instance, "name");
    }

    /**
     * Tries the whole id as a number first, so "3" gives 3. Failing that, it takes the part after
     * a single underscore, so "p_3" gives 3. Other shapes give null. A non-numeric part after the
     * underscore throws NumberFormatException, because the second parse is outside the try.
     */
    public Long getId() {
        var id = AccessTools.accessString(this.instance, "id");
        if (id != null) {
            try{
                return Long.parseLong(id);
            }catch (NumberFormatException ne){
                var split = id.split("_");
                if(split.length == 2) {
                    return Long.parseLong(split[1]);
                }
            }
        }
        return null;
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return artifactIdentifier;
    }

    public ResourceLink convertToResourceLink() {
        return null;
    }

    /**
     * The service must implement IInstanceService, or the cast throws ClassCastException. A lookup
     * that finds nothing keeps the current instance.
     */
    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        var jiraService = (IInstanceService<IJiraArtifact>) iArtifactService;
        var instance_ = jiraService.getInstance(this.artifactIdentifier.getId());
        if (instance_.isPresent()) {
            this.instance = instance_.get();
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

    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", this.getId());
        properties.put("name", this.getName());
        properties.put("self", this.getSelf());
        return properties;
    }
}
