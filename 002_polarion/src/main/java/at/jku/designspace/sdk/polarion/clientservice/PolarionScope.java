/*
 * Serves Polarion artifacts for one workflow scope from its own workspace, which is created as a
 * child of the origin service's workspace. Lookups by external id go through an IdCache bound to
 * that workspace and then through the workspace itself. Built artifacts are remembered in a map of
 * weak references, so repeated lookups can reuse them while they are still reachable.
 * Workflow-based lookups, artifact-identifier lookups, type checks and scope deletion are handed
 * to the origin service, so the scope itself answers only its id-based and instance-based reads.
 */
package at.jku.designspace.sdk.polarion.clientservice;

import artifactapi.ArtifactIdentifier;
import artifactapi.IArtifact;

import at.jku.designspace.sdk.polarion.clientservice.interfaces.IPolarionService;
import at.jku.designspace.sdk.polarion.idcache.IdCache;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionApproval;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionArtifact;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionAttachment;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionCategory;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionComment;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionProject;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionRevision;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionWorkRecord;
import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IPolarionArtifact;
import at.jku.isse.designspace.sdk.core.DesignSpace;
import at.jku.isse.designspace.sdk.core.model.Id;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.User;
import at.jku.isse.designspace.sdk.core.model.Workspace;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Internal cache for {@link PolarionService} switches created per polarion-process instance.
 *
 * Manages a separate workspace per scope, similar to the {@link PolarionService}.
 */
public class PolarionScope implements IPolarionService {

    private String scopeId;
    private IPolarionService origin;

    private IdCache idCache;

    /**
     * Keyed by artifact identifier id. Values are weak, so an entry can stay in the map after its
     * artifact has been collected; a null referent is treated as a miss and the artifact is
     * rebuilt.
     */
    private Map<String, WeakReference<Object>> cache = new HashMap<>();

    private Workspace workspace;

    public PolarionScope(User owner, String scopeId, IPolarionService origin) {
        // For scope id "wf-7" the workspace id becomes
        // "at.jku.designspace.sdk.polarion-service-scope-wf-7"; the parent is the origin's
        // workspace, so the origin must already have one.
        String wsId = "at.jku.designspace.sdk.polarion-service-scope-" + scopeId;
        this.workspace = DesignSpace.createWorkspace(wsId, origin.getWorkspace(), owner, null, true, false);
        this.origin = origin;
        this.scopeId = scopeId;
        // This IdCache is bound to the scope workspace, separate from the origin's cache, so ids
        // resolve against this scope's own view.
        this.idCache = new IdCache(this.workspace);
    }

    public String getScopeId() {
        return this.scopeId;
    }

    @Override
    public boolean provides(String type) {
        return origin.provides(type);
    }

    @Override
    public Optional<IPolarionArtifact> get(String id, String workflowId) {
        // The origin chooses the scope here; with PolarionService as origin, a scope already
        // registered for workflowId is used, otherwise the origin answers from its own workspace.
        return origin.get(id, workflowId);
    }

    @Override
    public Optional<IPolarionArtifact> get(String id) {
        // A missing key yields an empty WeakReference, so an absent entry and a collected one both
        // come out as null.
        Object cached = cache.getOrDefault(id, new WeakReference(null)).get();
        if (cached == null) {
            Instance instance = getWorkItem(id);
            if (instance != null) {
                PolarionArtifact polarionArtifact = new PolarionArtifact(instance, this);
                // Stored under the artifact's own identifier id rather than the requested id, so a
                // later call hits the cache only when the two are equal.
                cache.put(polarionArtifact.getArtifactIdentifier().getId(), new WeakReference(polarionArtifact));
                return Optional.of(polarionArtifact);
            } else
                return Optional.empty();
        }
        return Optional.of((IPolarionArtifact) cached);
    }

    @Override
    public Optional<IArtifact> get(Instance instance, String keyAttribute) {
        if (instance != null) {
            // The value of keyAttribute is cast to String and used only as the key for the cache
            // check.
            String instanceId = (String) instance.property(keyAttribute).value;
            Object cached = cache.getOrDefault(instanceId, new WeakReference(null)).get();
            if(cached != null) {
                return Optional.of((IArtifact) cached);
            } else {
                IArtifact artifact = createCorrectArtifact(instance);
                if (artifact != null) {
                    // As in the id-based get, the entry is keyed by the artifact identifier, not
                    // by the keyAttribute value.
                    cache.put(artifact.getArtifactIdentifier().getId(), new WeakReference(artifact));
                    return Optional.of(artifact);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public Workspace getWorkspace() {
        return this.workspace;
    }

    @Override
    public Optional<Instance> getInstance(String id) {
        return Optional.ofNullable(getWorkItem(id));
    }

    @Override
    public Optional<IArtifact> get(ArtifactIdentifier artifactIdentifier, String workflow) {
        return origin.get(artifactIdentifier, workflow);
    }

    public void injectArtifactService(IArtifact artifact, String workflowId) {
        // Only an artifact belonging to this scope's workflow gets the scope as its service; on a
        // mismatch a message is printed and the artifact is left as it is.
        if (this.scopeId.equals(workflowId)) {
            artifact.injectArtifactService(this);
        } else
            System.out.println("Couldn't inject this DataScope because scope id " + this.scopeId + " doesn't match workflow id " + workflowId);
    }

    @Override
    public void deleteDataScope(String scopeId) {
        // With PolarionService as origin, this removes the named scope from its registry.
        origin.deleteDataScope(scopeId);
    }

    private Instance getWorkItem(String id) {
        // Two steps: the external id is mapped to a designspace Id, then looked up in this scope's
        // workspace; an unknown external id returns null without touching the workspace.
        Id designspaceId = idCache.getDesignspaceId(id);
        if (designspaceId != null)
            return (Instance) this.workspace.findElement(designspaceId);
        else
            return null;
    }

    private IArtifact createCorrectArtifact(Instance instance) {
        // INSTANCE_TYPE_NAMES is checked first, then the fixed type names; any other name falls
        // back to PolarionArtifact. Only PolarionArtifact and PolarionRevision receive this scope
        // as their service.
        String instanceTypeName = instance.instanceType().name();
        if (PolarionArtifact.INSTANCE_TYPE_NAMES.contains(instanceTypeName))
            return new PolarionArtifact(instance, this);
        if (instanceTypeName.equals("polarion_project"))
            return new PolarionProject(instance);
        if (instanceTypeName.equals("polarion_revision"))
            return new PolarionRevision(instance, this);
        if (instanceTypeName.equals("polarion_attachment"))
            return new PolarionAttachment(instance);
        if (instanceTypeName.equals("polarion_category"))
            return new PolarionCategory(instance);
        if (instanceTypeName.equals("polarion_comment"))
            return new PolarionComment(instance);
        if (instanceTypeName.equals("polarion_workrecord"))
            return new PolarionWorkRecord(instance);
        if (instanceTypeName.equals("polarion_approval"))
            return new PolarionApproval(instance);
        return new PolarionArtifact(instance, this);
    }
}
