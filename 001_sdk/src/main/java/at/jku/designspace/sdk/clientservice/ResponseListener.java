/*
 * Watches workspace updates for the single response that belongs to one fetch request, and keeps
 * it for the requester to poll through getResponse. A success response counts when its service
 * name and fetchId match this request and it carries an artifact. A not-found response counts when
 * its service name and artifactIdentifier match and it carries a message. A later match overwrites
 * an earlier one.
 */
package at.jku.designspace.sdk.clientservice;

import at.jku.designspace.sdk.communication.CommunicationBaseElementTypes;
import at.jku.isse.designspace.sdk.core.deltas.Delta;
import at.jku.isse.designspace.sdk.core.model.Element;
import at.jku.isse.designspace.sdk.core.model.Id;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Workspace;
import at.jku.isse.designspace.sdk.core.model.WorkspaceListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ResponseListener extends WorkspaceListener {

    private String requestId;
    private String artifactIdentifier;
    private Service service;
    /**
     * Null until a matching response is seen. It is written from workspace callbacks and read by
     * the polling requester.
     */
    private Instance response;

    public ResponseListener(String requestId, Service service, String artifactIdentifier) {
        this.requestId = requestId;
        this.artifactIdentifier = artifactIdentifier;
        this.service = service;
        response = null;
    }

    @Override
    public void elementChanged(Element source, Delta delta) {

    }

    @Override
    public void workspaceUpdated(Workspace workspace, List<Delta> deltas) {
        // Only instances touched by this update are checked, so responses already in the workspace
        // before the listener was added are never picked up.
        List<Instance> instances = getInvolvedInstances(deltas, workspace);
        for (Instance responseInstance : instances) {
            Id typeId = responseInstance.instanceType().id();
            if (typeId.value() == CommunicationBaseElementTypes.SUCCESS_RESPONSE.getType().id().value()) {
                Object serviceValue = responseInstance.property("service").get();
                if (serviceValue != null && serviceValue.equals(service.name)) {
                    Object fetchIdValue = responseInstance.property("fetchId").get();
                    if (fetchIdValue != null && fetchIdValue.equals(requestId)) {
                        Object artifactValue = responseInstance.property("artifact").get();
                        if (artifactValue != null) {
                            response = responseInstance;
                        }
                    }
                }
            } else if (typeId.value() == CommunicationBaseElementTypes.NOT_FOUND_RESPONSE.getType().id().value()) {
                // A not-found response must match the service name and carry both a message and
                // this request's artifact identifier.
                Object serviceValue = responseInstance.property("service").get();
                if (serviceValue != null && serviceValue.equals(service.name)) {
                    Object messageValue = responseInstance.property("message").get();
                    Object identifierValue = responseInstance.property("artifactIdentifier").get();
                    if (messageValue != null && identifierValue != null && identifierValue.equals(artifactIdentifier)) {
                        response = responseInstance;
                    }
                }
            }
        }
    }

    /**
     * Resolves each delta's element id in the workspace and keeps only instances. distinct()
     * collapses several deltas on one instance into a single entry.
     */
    private List<Instance> getInvolvedInstances(List<Delta> deltas, Workspace workspace) {
        List<Instance> instances = new ArrayList<>();
        for (Delta delta : deltas) {
            Element element = workspace.findElement(delta.elementId());
            if (element instanceof Instance) {
                Instance instance = (Instance) element;
                instances.add(instance);
            }
        }
        return instances.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Returns empty until workspaceUpdated has stored a match, and then the latest match.
     */
    public Optional<Instance> getResponse() {
        if (response == null) {
            return Optional.empty();
        } else {
            return Optional.of(response);
        }
    }


}
