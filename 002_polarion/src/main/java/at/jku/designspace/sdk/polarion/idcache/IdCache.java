package at.jku.designspace.sdk.polarion.idcache;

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
 * Maps the Polarion-side id (the instance name) of each Polarion instance in a workspace, one
 * whose type name starts with "polarion_", to its Designspace id. Fills itself from the instances
 * already there and from every later update of the workspace.
 */
public class IdCache extends WorkspaceListener implements IIdCache {

    private static final String TYPE_PREFIX = "polarion_";

    private final Map<String, Id> ids = new ConcurrentHashMap<>();

    public IdCache(Workspace workspace) {
        workspace.instances().forEach(this::addIfOfService);
        workspace.addListener(this);
    }

    private void addIfOfService(Instance instance) {
        if (instance.instanceType().name().startsWith(TYPE_PREFIX)) {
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
