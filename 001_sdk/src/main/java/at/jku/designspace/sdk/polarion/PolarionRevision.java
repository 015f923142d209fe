/*
 * Wraps a design-space Instance holding a revision as an IRevision artifact and keeps both the
 * instance and an instance service. Scalar getters read through AccessTools. linkedWorkItems walks
 * the instance's list of linked work items and resolves each entry to an artifact, reusing the
 * service's cache keyed by each entry's "serviceId" and filling the cache on a miss.
 * injectArtifactService replaces the service and, when a match exists, the instance. After
 * deserialization, linkedWorkItems therefore depends on that call having been made first.
 */
package at.jku.designspace.sdk.polarion;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.polarion.IPolarionArtifact;
import artifactapi.polarion.IRevision;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PolarionRevision implements IRevision {

    public final static String INSTANCE_TYPE_NAME = "polarion_revision";

    private ArtifactIdentifier artifactIdentifier;
    private ArtifactType artifactType;
    /**
     * Transient like the instance, so it is absent after deserialization until
     * injectArtifactService sets it again.
     */
    private transient IInstanceService<IPolarionArtifact> instanceService;
    private transient Instance instance;

    public PolarionRevision(Instance instance, IInstanceService<IPolarionArtifact> instanceService) {
        this.instance = instance;
        this.instanceService = instanceService;
        this.artifactIdentifier = new ArtifactIdentifier(instance.property("id").value.toString(), IRevision.class.getName());
        this.artifactType = new ArtifactType(IRevision.class.getName());
    }

    public String getUri() {
        return AccessTools.accessString(instance, "uri");
    }

    public long getCreated() {
        return AccessTools.accessDateString(instance, "created");
    }

    public boolean isInternalCommit() {
        return AccessTools.accessBoolean(instance, "internalCommit");
    }

    public String getMessage() {
        return AccessTools.accessString(instance, "message");
    }

    public String getName() {
        return AccessTools.accessString(instance, "name");
    }

    public String getRepositoryName() {
        return AccessTools.accessString(instance, "repositoryName");
    }

    public boolean isUnresolvable() {
        return AccessTools.accessBoolean(instance, "unresolvable");
    }

    public IPolarionArtifact[] linkedWorkItems() {
        // When there is no instance or no "linkedWorkItems" property, the result is an empty array
        // rather than null.
        if (instance != null && instance.hasProperty("linkedWorkItems")) {
            List list = instance.propertyAsList("linkedWorkItems").get();
            IPolarionArtifact[] result = new IPolarionArtifact[list.size()];
            for (int cnt = 0; cnt < list.size(); cnt++) {
                 // Each list element is expected to be an Instance with a String "serviceId", and
                 // other types make the casts throw.
                 Instance element = (Instance) list.get(cnt);
                 String key = (String) element.property("serviceId").get();
                 // Because the cache is checked first, repeated calls for the same key return the
                 // same artifact object; for example, two revisions that use one service and link
                 // the same work item share one PolarionArtifact.
                 Optional<IArtifact> cachedArtifact = instanceService.searchInCache(key);
                 if (cachedArtifact.isPresent()) {
                     result[cnt] = (IPolarionArtifact) cachedArtifact.get();
                 } else {
                     PolarionArtifact linkedWorkItem = new PolarionArtifact(element, instanceService);
                     // On a miss, a new PolarionArtifact is built from the element and stored, so
                     // later lookups for that key reuse it.
                     instanceService.putIntoCache(key, linkedWorkItem);
                     result[cnt] = linkedWorkItem;
                 }
            }
            return result;
        }
        return new IPolarionArtifact[0];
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
        // The service is stored before the lookup, so linkedWorkItems can use it even when no
        // matching instance is found.
        instanceService = (IInstanceService<IPolarionArtifact>) iArtifactService;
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
        properties.put("uri", getUri());
        properties.put("created", getCreated());
        properties.put("internalCommit", isInternalCommit());
        properties.put("message", getMessage());
        properties.put("name", getName());
        properties.put("repositoryName", getRepositoryName());
        properties.put("unresolvable", isUnresolvable());
        return properties;
    }
}
