// Stand-in for the Designspace core's workspace, in memory and in one process. All workspaces share one store of
// elements; each collects the changes made in it until concludeTransaction hands them to its listeners, up to its
// parent where it commits automatically, and down to each child that updates automatically.
package at.jku.isse.designspace.sdk.core.model;

import at.jku.isse.designspace.sdk.core.deltas.Delta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class Workspace {

    public static final Logger logger = LoggerFactory.getLogger(Workspace.class);

    /** Guards every change and every conclude, so the SDK's refresh thread can conclude at any time. */
    static final Object LOCK = new Object();
    static final Map<Id, Element> ELEMENTS = new ConcurrentHashMap<>();
    private static final Map<String, InstanceType> TYPES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final String name;
    private final Workspace parent;
    private final User user;
    private final boolean autoUpdate;
    private final boolean autoCommit;
    private final List<Workspace> children = new CopyOnWriteArrayList<>();
    private final List<WorkspaceListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Delta> pending = new ArrayList<>();

    public Workspace(String name, Workspace parent, User user, boolean autoUpdate, boolean autoCommit) {
        this.name = name;
        this.parent = parent;
        this.user = user;
        this.autoUpdate = autoUpdate;
        this.autoCommit = autoCommit;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    static Id register(Element element) {
        Id id = new Id(NEXT_ID.getAndIncrement());
        ELEMENTS.put(id, element);
        return id;
    }

    void record(Delta delta) {
        synchronized (LOCK) {
            pending.add(delta);
        }
    }

    public String name() {
        return name;
    }

    public User user() {
        return user;
    }

    public Element findElement(Id id) {
        return ELEMENTS.get(id);
    }

    /** Every live instance in the store. */
    public Collection<Instance> instances() {
        List<Instance> instances = new ArrayList<>();
        for (Element element : ELEMENTS.values()) {
            if (element instanceof Instance) {
                instances.add((Instance) element);
            }
        }
        return instances;
    }

    /** The instance type of that name, created on first use. */
    public InstanceType getInstanceType(String typeName) {
        return TYPES.computeIfAbsent(typeName, name -> new InstanceType(name, this));
    }

    public Instance createInstance(String instanceName, InstanceType type) {
        synchronized (LOCK) {
            Instance instance = new Instance(instanceName, type, this);
            record(new Delta(instance, "create"));
            return instance;
        }
    }

    public void addListener(WorkspaceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WorkspaceListener listener) {
        listeners.remove(listener);
    }

    public void concludeTransaction() {
        synchronized (LOCK) {
            List<Delta> deltas = new ArrayList<>(pending);
            pending.clear();
            if (!deltas.isEmpty()) {
                spread(deltas, new HashSet<>());
            }
        }
    }

    private void spread(List<Delta> deltas, Set<Workspace> reached) {
        if (!reached.add(this)) {
            return;
        }
        for (WorkspaceListener listener : listeners) {
            listener.workspaceUpdated(this, deltas);
            for (Delta delta : deltas) {
                listener.elementChanged(delta.element(), delta);
            }
        }
        if (autoCommit && parent != null) {
            parent.spread(deltas, reached);
        }
        for (Workspace child : children) {
            if (child.autoUpdate) {
                child.spread(deltas, reached);
            }
        }
    }
}
