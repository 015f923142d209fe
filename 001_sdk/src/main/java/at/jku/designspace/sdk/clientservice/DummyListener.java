/*
 * Workspace listener that only logs to standard output, printing the changed element's name or the
 * first delta of a non-empty update batch.
 */
package at.jku.designspace.sdk.clientservice;

import at.jku.isse.designspace.sdk.core.deltas.Delta;
import at.jku.isse.designspace.sdk.core.model.Element;
import at.jku.isse.designspace.sdk.core.model.Workspace;
import at.jku.isse.designspace.sdk.core.model.WorkspaceListener;

import java.util.List;

public class DummyListener extends WorkspaceListener {

	@Override
	public void elementChanged(Element e, Delta d) {
		System.out.println("Client: change received "+e.name());
	}
	
	@Override 
	public void 	workspaceUpdated(Workspace workspace, List<Delta> deltaList) {
		// The guard keeps get(0) from throwing on an empty batch; later deltas are never printed.
		if (!deltaList.isEmpty()) {
			System.out.println("Client: change received "+deltaList.get(0));
		}
	}

}
