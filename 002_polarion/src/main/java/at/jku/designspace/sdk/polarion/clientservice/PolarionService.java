/*
 * Serves Polarion artifacts from a per-user workspace created under the public workspace,
 * resolving external ids through an IdCache on that workspace. Workflow-specific reads are routed
 * to PolarionScope objects kept in a concurrent map keyed by workflow id. Each scope has its own
 * child workspace and points back here as its origin. A scope is created lazily by the
 * identifier-based get, while the string-based workflow get and artifact injection only use scopes
 * that already exist, and deleteDataScope drops a scope from the map.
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

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Implementation of service for providing Polarion artifacts from the designspace.
 *
 * Keeps a separate scope per workflow.
 */
public class PolarionService implements IPolarionService {

    /**
     * Holds "IPolarionArtifact", the only type string for which provides answers true.
     */
    private static final String TYPE = IPolarionArtifact.class.getSimpleName();
    private Workspace workspace;
    private IdCache idCache;
    private User user;

    private ConcurrentMap<String, PolarionScope> perProcessCaches = new ConcurrentHashMap<>();

    public PolarionService(User user) {
        this.user = user;
        // No separator is added, so a user named "u1" gets the id
        // "at.jku.designspace.sdk.polarion-serviceu1".
        String wsId = "at.jku.designspace.sdk.polarion-service" + user.name;
        this.workspace = DesignSpace.createWorkspace(wsId, DesignSpace.PUBLIC_WORKSPACE, user, null, true, false);
        this.idCache = new IdCache(this.workspace);
    }

    @Override
    public boolean provides(String type) {
        return type.equals(TYPE);
    }

    @Override
    public Optional<IArtifact> get(ArtifactIdentifier id, String workflowId) {
        if (workflowId != null) {
            // computeIfAbsent on the concurrent map builds at most one scope per workflow id even
            // under concurrent calls, and the scope's workspace is created at that moment.
            IPolarionService scope = perProcessCaches.computeIfAbsent(workflowId, scopeId -> new PolarionScope(user, scopeId, this));
            Optional<IPolarionArtifact> opt = scope.get(id.getId());
            return opt.map(artifact -> (IArtifact) artifact);
        } else {
            // Without a workflow id the lookup runs against this service's own workspace.
            Optional<IPolarionArtifact> opt = get(id.getId());
            return opt.map(artifact -> (IArtifact) artifact);
        }
    }

    public void injectArtifactService(IArtifact artifact, String workFlowId) {
        // This service is injected first and the scope second, so the scope's injection is the
        // last one applied when its scope id matches; a scope for workFlowId must already be in
        // the map.
        artifact.injectArtifactService(this);
        perProcessCaches.get(workFlowId).injectArtifactService(artifact, workFlowId);
    }

    @Override
    public void deleteDataScope(String scopeId) {
        // Only the map entry is removed; a later identifier-based get with the same workflow id
        // builds a new scope.
        perProcessCaches.remove(scopeId);
    }

    @Override
    public Optional<IPolarionArtifact> get(String id) {
        // Nothing is cached here: every successful call builds a new PolarionArtifact.
        Instance instance = getWorkItem(id);
        if (instance != null)
            return Optional.of(new PolarionArtifact(instance, this));
        else
            return Optional.empty();
    }

    @Override
    public Optional<IArtifact> get(Instance instance, String keyAttribute) {
        if (instance != null) {
            // keyAttribute is not used by this implementation; the artifact class is chosen from
            // the instance type alone.
            return Optional.of(createCorrectArtifact(instance));
        } else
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
    public Optional<IPolarionArtifact> get(String id, String workflowId) {
        // Unlike the identifier-based get, this never creates a scope; an unknown or removed
        // workflow id falls back to this service's own workspace.
        IPolarionService scope = perProcessCaches.get(workflowId);
        if (scope == null)
            scope = this;
        return scope.get(id);
    }

    private Instance getWorkItem(String id) {
        Id designspaceId = idCache.getDesignspaceId(id);
        if (designspaceId != null)
            return (Instance) this.workspace.findElement(designspaceId);
        else
            return null;
    }

    private IArtifact createCorrectArtifact(Instance instance) {
        // Same type dispatch as in PolarionScope, but artifacts that take a service receive this
        // one.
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

    public IdCache getIdCache() {
        return this.idCache;
    }
}
