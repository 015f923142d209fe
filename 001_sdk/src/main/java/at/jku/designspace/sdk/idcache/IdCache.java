package at.jku.designspace.sdk.idcache;

import at.jku.designspace.sdk.clientservice.Service;
import at.jku.isse.designspace.sdk.core.deltas.Delta;
import at.jku.isse.designspace.sdk.core.model.Element;
import at.jku.isse.designspace.sdk.core.model.Id;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Workspace;
import at.jku.isse.designspace.sdk.core.model.WorkspaceListener;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the service-side id (the instance name) of each instance of one service in a workspace to
 * its Designspace id. The type names of a service's instances start with the lower-cased service
 * name and "_", e.g. "jira_issue". Fills itself from the instances already there and from every
 * later update of the workspace.
 */
public class IdCache extends WorkspaceListener implements IIdCache {

    private final Map<String, Id> ids = new ConcurrentHashMap<>();
    private final String typePrefix;

    public IdCache(Workspace workspace, Service service) {
        this.typePrefix = service.name.toLowerCase() + "_";
        workspace.instances().forEach(this::addIfOfService);
        workspace.addListener(this);
    }

    private void addIfOfService(Instance instance) {
        if (instance.instanceType().name().startsWith(typePrefix)) {
            addEntry(instance.name(), instance.id());
        }
    }

    @Override
    public void elementChanged(Element element, Delta delta) {
        // Changes are handled in workspaceUpdated.
    }

    @Override
    public void workspaceUpdated(Workspace workspace, List<Delta> deltas) {
        for (Delta delta : deltas) {
            Element element = workspace.findElement(delta.elementId());
            if (element instanceof Instance) {
                addIfOfService((Instance) element);
            } else if (element == null) {
                ids.values().remove(delta.elementId());
            }
        }
    }

    @Override
    public Id getDesignspaceId(String uuid) {
        return ids.get(uuid);
    }

    @Override
    public void addEntry(String uuid, Id designspaceId) {
        ids.put(uuid, designspaceId);
    }

    @Override
    public Set<Id> getAllInstanceIds() {
        return new HashSet<>(ids.values());
    }

    @Override
    public Set<String> getAllServiceIds() {
        return new HashSet<>(ids.keySet());
    }
}
