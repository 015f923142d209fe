// Stand-in for the Designspace core's workspace listener: told of the changes that a concluded transaction brings.
package at.jku.isse.designspace.sdk.core.model;

import at.jku.isse.designspace.sdk.core.deltas.Delta;

import java.util.List;

public abstract class WorkspaceListener {

    public abstract void elementChanged(Element element, Delta delta);

    public abstract void workspaceUpdated(Workspace workspace, List<Delta> deltas);
}
