package at.jku.designspace.sdk.clientservice;

import artifactapi.IArtifact;

import java.util.Collection;

/**
 * A IDesignspaceChangeSubscriber is an interface that can be implemented to register to the DesignspaceChangeManager.
 *
 */
public interface IDesignspaceChangeSubscriber {

    /**
     * Handles all updates on instances, which the DesignspaceChangeManager sends out.
     *
     * @param instances
     * @param scopeId
     */
    void handleUpdatedInstances(Collection<IArtifact> instances, String scopeId);
}
