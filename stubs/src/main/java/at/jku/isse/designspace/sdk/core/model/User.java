// Stand-in for the Designspace core's user: a name that owns workspaces.
package at.jku.isse.designspace.sdk.core.model;

public class User {

    public String name;

    public User(String name) {
        this.name = name;
    }
}
