// Stand-in for the Designspace server's artifact connectors: answers the SDK's fetch requests from the instances
// that are already in the store, instead of reading Jira, Git or Polarion.
package fetchserver;

import at.jku.isse.designspace.sdk.core.deltas.Delta;
import at.jku.isse.designspace.sdk.core.model.Element;
import at.jku.isse.designspace.sdk.core.model.Id;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Workspace;
import at.jku.isse.designspace.sdk.core.model.WorkspaceListener;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FetchServer extends WorkspaceListener {

    private final Workspace workspace;
    private final Set<Id> answered = ConcurrentHashMap.newKeySet();

    private FetchServer(Workspace workspace) {
        this.workspace = workspace;
    }

    /** Answers every FETCH_REQUEST that reaches the given (public) workspace from now on. */
    public static FetchServer start(Workspace workspace) {
        FetchServer server = new FetchServer(workspace);
        workspace.addListener(server);
        return server;
    }

    public void stop() {
        workspace.removeListener(this);
    }

    @Override
    public void elementChanged(Element element, Delta delta) {
        // Requests are handled in workspaceUpdated.
    }

    @Override
    public void workspaceUpdated(Workspace updated, List<Delta> deltas) {
        for (Delta delta : deltas) {
            Element element = workspace.findElement(delta.elementId());
            if (element instanceof Instance && ((Instance) element).instanceType().name().equals("FETCH_REQUEST")
                    && answered.add(element.id())) {
                answer((Instance) element);
            }
        }
    }

    private void answer(Instance request) {
        String service = (String) request.property("service").get();
        String artifactId = (String) request.property("artifactIdentifier").get();
        String typePrefix = service.toLowerCase() + "_";
        Optional<Instance> artifact = workspace.instances().stream()
                .filter(i -> i.name().equals(artifactId) && i.instanceType().name().startsWith(typePrefix))
                .findAny();
        Instance response;
        if (artifact.isPresent()) {
            artifact.get().property("fullyFetched").set(true);
            response = workspace.createInstance("response_" + artifactId, workspace.getInstanceType("SUCCESS_RESPONSE"));
            response.property("fetchId").set(request.property("fetchId").get());
            response.property("artifact").set(artifact.get());
        } else {
            response = workspace.createInstance("response_" + artifactId, workspace.getInstanceType("NOT_FOUND_RESPONSE"));
            response.property("artifactIdentifier").set(artifactId);
            response.property("message").set("no " + service + " artifact with id " + artifactId);
        }
        response.property("service").set(service);
        workspace.concludeTransaction();
    }
}
