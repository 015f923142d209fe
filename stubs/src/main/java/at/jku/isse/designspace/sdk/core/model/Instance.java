// Stand-in for the Designspace core's instance: a named element of an instance type with named properties.
package at.jku.isse.designspace.sdk.core.model;

import at.jku.isse.designspace.sdk.core.deltas.Delta;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Instance extends Element {

    private final InstanceType instanceType;
    private final Map<String, Property> properties = new ConcurrentHashMap<>();

    Instance(String name, InstanceType instanceType, Workspace workspace) {
        super(name, workspace);
        this.instanceType = instanceType;
    }

    public InstanceType instanceType() {
        return instanceType;
    }

    public Property property(String name) {
        return properties.computeIfAbsent(name, n -> new Property(this, n));
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public ListProperty propertyAsList(String name) {
        return new ListProperty((List) property(name).value);
    }

    public Object propertyAsValue(String name) {
        return property(name).value;
    }

    public void delete() {
        synchronized (Workspace.LOCK) {
            Workspace.ELEMENTS.remove(id());
            workspace.record(new Delta(this, "delete"));
        }
    }
}
