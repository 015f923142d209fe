/*
 * Declares the reads that Polarion services add to IArtifactService: artifacts by external id,
 * optionally per workflow, artifacts wrapped around an existing designspace instance, the raw
 * instance for an id, and the workspace the lookups run in.
 */
package at.jku.designspace.sdk.polarion.clientservice.interfaces;

import artifactapi.IArtifact;
import artifactapi.IArtifactService;

import at.jku.designspace.sdk.polarion.polarionapi.interfaces.IPolarionArtifact;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Workspace;

import java.util.Optional;

/**
 * Service for providing Polarion artifacts from the designspace.
 */
public interface IPolarionService extends IArtifactService {

    Optional<IPolarionArtifact> get(String id, String workflowId);

    Optional<IPolarionArtifact> get(String id);

    /**
     * keyAttribute names the instance property holding the external id; implementations may ignore
     * it.
     */
    Optional<IArtifact> get(Instance instance, String keyAttribute);

    Workspace getWorkspace();

    Optional<Instance> getInstance(String id);
}
