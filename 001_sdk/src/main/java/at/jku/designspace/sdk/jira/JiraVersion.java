/*
 * Adapts a design-space Instance that holds a Jira version to IJiraVersion, reading fields from
 * the Instance by property name on each call. It converts id, self and releaseDate to Long, URI
 * and Date. The identifier comes from the id property, and injectArtifactService uses it to swap
 * in a fresh Instance, after which every getter reads from that one.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraVersion;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class JiraVersion implements IJiraVersion, IArtifact {

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    /**
     * Transient, so it is not serialized; injectArtifactService looks it up again through the id
     * kept in the identifier.
     */
    private transient Instance instance;

    public JiraVersion(Instance instance) {
        this.instance = instance;
        // The id property must hold a String for this cast; it is the value injectArtifactService
        // later searches by.
        this.artifactIdentifier = new ArtifactIdentifier((String) instance.property("id").value, IJiraVersion.class.getName());
        this.artifactType = new ArtifactType(IJiraVersion.class.getName());
    }

    public Instance getInstance() {
        return instance;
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
        IInstanceService<IJiraArtifact> jiraService = (IInstanceService) iArtifactService;
        // The service must implement IInstanceService, or the raw cast throws; with no match, the
        // current Instance is kept.
        Optional<Instance> instance_ = jiraService.getInstance(this.artifactIdentifier.getId());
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

    @Override
    public URI getSelf() {
        String uri_ = AccessTools.accessString(this.instance, "self");
        if(uri_ != null) {
            // URI.create throws IllegalArgumentException if the stored self string is not a valid
            // URI.
            return URI.create(uri_);
        }
        return null;
    }

    @Override
    public Long getId() {
        String id_ = AccessTools.accessString(this.instance, "id");
        if(id_ != null) {
            try {
                // "10010" parses directly; "version_10010" splits into two parts and yields 10010;
                // any other shape returns null unless the second part is non-numeric, in which
                // case parseLong throws.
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
    public String getName() {
        return AccessTools.accessString(this.instance, "name");
    }

    @Override
    public boolean isArchived() {
        // Returned as a primitive boolean, so callers never see a null here.
        return AccessTools.accessBoolean(this.instance, "archived");
    }

    @Override
    public boolean isReleased() {
        return AccessTools.accessBoolean(this.instance, "released");
    }

    @Override
    public Date getReleaseDate() {
        String releaseDate = AccessTools.accessString(this.instance, "releaseDate");
        if(releaseDate != null) {
            // Instant.parse needs an ISO-8601 instant with a zone such as a trailing Z, and a
            // date-only value throws DateTimeParseException. Date.from then throws
            // IllegalArgumentException for an instant outside the range of Date.
            Instant instant = Instant.parse(releaseDate);
            return Date.from(instant);
        }
        return null;
    }

    /**
     * releaseDate goes into the map as a Date object, not a string; archived and released are not
     * included, and missing values appear as null entries.
     */
    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("id", getId());
        properties.put("description", getDescription());
        properties.put("releaseDate", getReleaseDate());
        properties.put("name", getName());
        properties.put("self", getSelf());
        return properties;
    }
}
