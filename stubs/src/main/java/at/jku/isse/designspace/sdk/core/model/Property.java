// Stand-in for the Designspace core's property: one named value of an instance; setting it records a change.
package at.jku.isse.designspace.sdk.core.model;

import at.jku.isse.designspace.sdk.core.deltas.Delta;

public class Property {

    private final Instance owner;
    private final String name;
    public Object value;

    Property(Instance owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public Object get() {
        return value;
    }

    public void set(Object value) {
        synchronized (Workspace.LOCK) {
            this.value = value;
            owner.workspace.record(new Delta(owner, "set " + name));
        }
    }
}
