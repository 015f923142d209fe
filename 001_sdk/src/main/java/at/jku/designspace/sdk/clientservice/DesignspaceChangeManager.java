package at.jku.designspace.sdk.clientservice;

import artifactapi.IArtifact;

import at.jku.isse.designspace.sdk.core.deltas.Delta;
import at.jku.isse.designspace.sdk.core.model.Element;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Workspace;
import at.jku.isse.designspace.sdk.core.model.WorkspaceListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A workspace listener which, if a relevant change happens inside the designspace,
 * informs all subscribers {@link IDesignspaceChangeSubscriber} about this change.
 *
 */
public class DesignspaceChangeManager extends WorkspaceListener {

    private InstanceScope scope;

    private Map<String, IArtifact> artifacts;

    private List<IDesignspaceChangeSubscriber> designspaceChangeSubscribers;

    public DesignspaceChangeManager(InstanceScope scope) {
        this.scope = scope;
        this.artifacts = new HashMap<>();
        this.designspaceChangeSubscribers = new ArrayList<>();
    }

    @Override
    public void elementChanged(Element element, Delta delta) {
        // Changes are handled in workspaceUpdated.
    }

    @Override
    public void workspaceUpdated(Workspace workspace, List<Delta> deltas) {
        // The member map is rebuilt from the scope cache on every update. Collected wrappers drop
        // out and newly cached ones are matched before deltas are read.
        updateScopeMemberList();
        ArrayList<IArtifact> relevantChanges = new ArrayList<>();
        // A set, so an artifact hit by several deltas is reported once; three deltas on one
        // element yield one entry.
        HashSet changedItems = new HashSet();
        for (Delta delta : deltas) {
            // Delta element ids are matched against the Designspace ids of the wrapped instances,
            // the keys built in updateScopeMemberList.
            if (this.artifacts.containsKey(delta.elementId.toString())) {
                changedItems.add(this.artifacts.get(delta.elementId.toString()));
            }
        }
        relevantChanges.addAll(changedItems);

        // Subscribers are not called when no delta touches a cached wrapper.
        if (!relevantChanges.isEmpty()) { // Notify subscribers about detected changes in artifacts
            for(IDesignspaceChangeSubscriber subscriber : this.designspaceChangeSubscribers) {
                subscriber.handleUpdatedInstances(relevantChanges, this.scope.getScopeId());
            }
        }
    }

    private void updateScopeMemberList() {
        this.artifacts = new HashMap<>();
        Collection instances = this.scope.getCache().values();
        for (Object instance : instances) {
            WeakReference weakRef = (WeakReference) instance;
            Object existingArtifact = weakRef.get();
            // A cleared weak reference yields null and fails both checks. Only live objects that
            // are both wrapper and artifact are tracked.
            if (existingArtifact instanceof IInstanceWrapper && existingArtifact instanceof IArtifact) {
                IInstanceWrapper wrapper = (IInstanceWrapper) existingArtifact;
                Instance representee = wrapper.getInstance();
                this.artifacts.put(representee.id().toString(), (IArtifact) existingArtifact);
            }
        }
    }

    /**
     * Adds a subscriber to the DesignspaceChangeManager. The subscriber will be notified if a relevant
     * change happens inside the Designspace.
     *
     * @param subscriber
     */
    public void addSubscriber(IDesignspaceChangeSubscriber subscriber) {
        this.designspaceChangeSubscribers.add(subscriber);
    }

    /**
     * Removes a subscriber from the DesignspaceChangeManager.
     *
     * @param subscriber
     */
    public void removeSubscriber(IDesignspaceChangeSubscriber subscriber) {
        this.designspaceChangeSubscribers.remove(subscriber);
    }
}
