/*
 * Adapts a design-space Instance that holds a Jira status to IJiraStatus, reading each field from
 * the Instance when it is asked for. The status category is resolved lazily through the instance
 * service's cache. The nested category Instance is wrapped in a JiraStatusCategory once and reused
 * under a prefixed key, so statuses with the same category share one object. The service comes
 * from the constructor or from injectArtifactService, which also refreshes the Instance by id.
 * getStatusCategory and asJSON need that service to be set.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraStatus;
import artifactapi.jira.subtypes.IJiraStatusCategory;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class JiraStatus implements IJiraStatus, IArtifact {

    private transient Instance instance;
    /**
     * Transient like the instance, so it must be injected again before getStatusCategory can reach
     * the cache after deserialization.
     */
    private transient IInstanceService<IJiraArtifact> instanceService;

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;

    public JiraStatus(Instance instance, IInstanceService<IJiraArtifact> instanceService) {
        this.instance = instance;
        this.instanceService = instanceService;
        // The id property must hold a String for this cast; the value doubles as the lookup id in
        // injectArtifactService.
        this.artifactIdentifier = new ArtifactIdentifier((String) instance.property("id").value, IJiraStatus.class.getName());
        this.artifactType = new ArtifactType(IJiraStatus.class.getName());
    }

    public Instance getInstance() {
        return instance;
    }

    @Override
    public URI getSelf() {
        String uri_ = AccessTools.accessString(this.instance, "self");
        if(uri_ != null) {
            return URI.create(uri_);
        }
        return null;
    }

    @Override
    public String getName() {
        return AccessTools.accessString(this.instance, "name");
    }

    @Override
    public Long getId() {
        String id_ = AccessTools.accessString(this.instance, "id");
        if(id_ != null) {
            try {
                // A plain id such as "3" parses directly; "status_3" splits into two parts and
                // yields 3; any other shape returns null. If the part after the single underscore
                // is not numeric, parseLong throws from inside the catch.
                return Long.parseLong(id_);
            } catch (NumberFormatException ne) {
                String[] split = id_.split("_");
                if(split.length == 2) {
                    return Long.parseLong(split[1]);
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public String getDescription() {
        return AccessTools.accessString(this.instance, "description");
    }

    @Override
    public IJiraStatusCategory getStatusCategory() {
        if(this.instance != null) {
            if(this.instance.hasProperty("statusCategory")) {
                Property property = this.instance.property("statusCategory");
                // The property value must be an Instance or null, otherwise the cast throws; a
                // null category or one without an id ends in a null result.
                Instance instance = (Instance) property.value;
                if(instance != null && instance.hasProperty("id")) {
                    // The "statuscategory_" prefix keeps category entries apart from other kinds
                    // in the same cache; category id "2" is stored under "statuscategory_2".
                    String key = "statuscategory_" + (String) instance.property("id").get();
                    Optional<IArtifact> artifact_ = instanceService.searchInCache(key);
                    if(artifact_.isPresent()) {
                        return (IJiraStatusCategory) artifact_.get();
                    } else {
                        // On a miss, the nested Instance is wrapped and cached before it is
                        // returned, so the next status that asks for the same category gets this
                        // object.
                        JiraStatusCategory statusCategory = new JiraStatusCategory(instance);
                        instanceService.putIntoCache(key, statusCategory);
                        return statusCategory;
                    }
                }
            }

        }
        return null;
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return artifactIdentifier;
    }

    @Override
    public ResourceLink convertToResourceLink() {
        return null;
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        // Replaces the service used for cache lookups as well as the Instance; the old Instance
        // stays if getInstance finds nothing.
        this.instanceService = (IInstanceService) iArtifactService;
        Optional<Instance> instance_ = this.instanceService.getInstance(this.artifactIdentifier.getId());
        if(instance_.isPresent()) {
            this.instance = instance_.get();
        }
    }

    @Override
    public IArtifact getParentArtifact() {
        return null;
    }

    @Override
    public void setRemovedAtOriginFlag() {

    }

    @Override
    public boolean isRemovedAtOrigin() {
        return false;
    }

    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", getId());
        properties.put("name", getName());
        properties.put("self", getSelf());
        properties.put("description", getDescription());
        // The category is nested as its own map, and the key is left out entirely when there is no
        // category.
        IJiraStatusCategory statusCategory = getStatusCategory();
        if(statusCategory != null) {
            properties.put("statusCategory", ((JiraStatusCategory)statusCategory).asJSON());
        }
        return properties;
    }
}
