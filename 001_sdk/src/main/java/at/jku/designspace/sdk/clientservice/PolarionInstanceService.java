/*
 * Polarion variant of the instance service whose fetch requests also carry the Polarion project
 * id. The request/response cycle follows the base class's createServerRequest: write a fetch
 * request, conclude, poll a ResponseListener for more than MAX_RESPONSE_TIME_SECONDS, then handle
 * a success, not-found or timeout response. In the success and not-found paths the listener is
 * detached before the transaction is concluded, and received responses are not logged.
 */
package at.jku.designspace.sdk.clientservice;

import artifactapi.polarion.IPolarionArtifact;

import at.jku.designspace.sdk.clientservice.exceptions.NotFoundException;
import at.jku.designspace.sdk.clientservice.exceptions.TimeOutException;
import at.jku.designspace.sdk.communication.CommunicationBaseElementTypes;
import at.jku.designspace.sdk.polarion.PolarionArtifact;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.InstanceType;
import at.jku.isse.designspace.sdk.core.model.User;

import java.util.Optional;

public class PolarionInstanceService extends InstanceService<PolarionArtifact> {

    /**
     * Read on each fetch request, so a change made through setProjectName affects only requests
     * created afterwards.
     */
    private String polarionProjectId;

    public PolarionInstanceService(User user, Service service, String polarionProjectId) {
        // Wraps fetched instances as PolarionArtifact, and provides() answers to the simple name
        // "IPolarionArtifact".
        super(user, service, PolarionArtifact.class, IPolarionArtifact.class);
        this.polarionProjectId = polarionProjectId;
    }

    public void setProjectName(String polarionProject) {
        this.polarionProjectId = polarionProject;
    }

    @Override
    public Optional<Instance> createServerRequest(String correlationIdentifier, Service service, String artifactId) throws NotFoundException, TimeOutException {
        isFetching = true;
        //subscribe to the workspace , to get all the responses
        ResponseListener responseListener = new ResponseListener(correlationIdentifier, service, artifactId);
        workspace.addListener(responseListener);

        Instance fetchRequest = workspace.createInstance(correlationIdentifier, CommunicationBaseElementTypes.FETCH_REQUEST.getType());
        fetchRequest.property("service").set(service.name);
        fetchRequest.property("fetchId").set(correlationIdentifier);
        fetchRequest.property("artifactIdentifier").set(artifactId);
        // This property is the only difference in the request's content compared with the base
        // class.
        fetchRequest.property("projectId").set(this.polarionProjectId);


        //Wait for server to send response, or timeout exception
        concludeTransaction();

        long startTime = System.currentTimeMillis();
        long responseTime = 0;
        var optionalResponse = Optional.<Instance>empty();
        // Same timing as the base class: whole elapsed seconds, ending once more than 20 have
        // passed, which means after 21 seconds.
        while(!(responseTime > MAX_RESPONSE_TIME_SECONDS)) {
            responseTime = (System.currentTimeMillis() - startTime) / 1000 ;
            optionalResponse = responseListener.getResponse();
            if (optionalResponse.isPresent()) {
                break;
            }
        }

        //Wait for server response
        if (!optionalResponse.isPresent()) {
            // A timed-out request is deleted and the deletion concluded, so the server no longer
            // sees a pending request.
            fetchRequest.delete();
            concludeTransaction();
            workspace.removeListener(responseListener);
            isFetching = false;
            throw new TimeOutException("The server took to long to respond");
        }

        var response = optionalResponse.get();
        InstanceType responseType = response.instanceType();
        if (responseType.id().value() == CommunicationBaseElementTypes.SUCCESS_RESPONSE.getType().id().value()) {
            var instance = (Instance) response.property("artifact").get();
            response.delete();
            // Detaches the listener before concluding, so the deletion of the response is not
            // delivered back to this listener.
            workspace.removeListener(responseListener);
            concludeTransaction();
            isFetching = false;
            return Optional.of(instance);
        } else if (responseType.id().value() == CommunicationBaseElementTypes.NOT_FOUND_RESPONSE.getType().id().value()) {
            var message = (String) response.property("message").get();
            var id = (String) response.property("artifactIdentifier").get();
            response.delete();
            workspace.removeListener(responseListener);
            concludeTransaction();
            isFetching = false;
            // The message and identifier are read before the response is deleted, because they are
            // needed for the exception text.
            throw new NotFoundException("Trying to fetch " + id + " caused this error: " + message);
        }
        workspace.removeListener(responseListener);
        concludeTransaction();
        //should never get here as responseType = FETCH_REQUEST can never happen and is excluded.
        isFetching = false;
        return Optional.empty();
    }


}
