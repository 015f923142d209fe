// Stand-in for the Designspace core's element: anything in the shared store with a fresh Id and a name.
package at.jku.isse.designspace.sdk.core.model;

public abstract class Element {

    private final Id id;
    private final String name;
    final Workspace workspace;

    Element(String name, Workspace workspace) {
        this.name = name;
        this.workspace = workspace;
        this.id = Workspace.register(this);
    }

    public Id id() {
        return id;
    }

    public String name() {
        return name;
    }
}
