// Stand-in for the Designspace core's entry point: the public workspace and the workspaces that users create below it.
package at.jku.isse.designspace.sdk.core;

import at.jku.isse.designspace.sdk.core.model.User;
import at.jku.isse.designspace.sdk.core.model.Workspace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class DesignSpace {

    public static final Workspace PUBLIC_WORKSPACE = new Workspace("public", null, null, false, false);

    private static final List<Workspace> WORKSPACES = new CopyOnWriteArrayList<>();

    public static Workspace PUBLIC_WORKSPACE() {
        return PUBLIC_WORKSPACE;
    }

    public static Workspace createWorkspace(String name, Workspace parent, User user, Object tool, boolean autoUpdate, boolean autoCommit) {
        Workspace workspace = new Workspace(name, parent, user, autoUpdate, autoCommit);
        WORKSPACES.add(workspace);
        return workspace;
    }

    public static List<Workspace> allWorkspaces(User user) {
        return WORKSPACES.stream().filter(workspace -> workspace.user() == user).collect(Collectors.toList());
    }

    /** Everything runs in this process, so there is no connection to open. */
    public static void connectToWorkspace(Workspace workspace) {
    }
}
