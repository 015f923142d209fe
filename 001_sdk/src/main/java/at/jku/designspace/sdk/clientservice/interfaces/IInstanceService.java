/*
 * Service contract that extends IArtifactService with typed lookup of T artifacts by id,
 * optionally scoped by a workflow id, plus access to the Workspace and raw Instance objects. It
 * also holds an id-keyed artifact cache and a list of change subscribers.
 */
package at.jku.designspace.sdk.clientservice.interfaces;

import artifactapi.IArtifact;
import artifactapi.IArtifactService;

import at.jku.designspace.sdk.clientservice.IDesignspaceChangeSubscriber;
import at.jku.designspace.sdk.clientservice.Service;
import at.jku.designspace.sdk.clientservice.exceptions.NotFoundException;
import at.jku.designspace.sdk.clientservice.exceptions.TimeOutException;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Workspace;

import java.util.Optional;

public interface IInstanceService<T extends IArtifact> extends IArtifactService {

    Optional<T> get(String id, String workflowId);

    Optional<T> get(String id);

    Workspace getWorkspace();

    Optional<Instance> getInstance(String id);

    /**
     * A failed request may throw NotFoundException or TimeOutException; otherwise the result comes
     * back as an Optional Instance.
     */
    Optional<Instance> createServerRequest(String correlationIdentifier, Service service, String artifactId) throws NotFoundException, TimeOutException;

    /**
     * AccessTools calls searchInCache before building a wrapper and putIntoCache after it, so
     * repeated reads of one id can return the stored object.
     */
    void putIntoCache(String id, IArtifact artifact);

    Optional<IArtifact> searchInCache(String id);

    Service getServiceType();

    void addChangeSubscriber(IDesignspaceChangeSubscriber designspaceChangeSubscriber);

    void removeChangeSubscriber(IDesignspaceChangeSubscriber designspaceChangeSubscriber);
}
