// Stand-in for the Designspace core's delta: one recorded change of one element.
package at.jku.isse.designspace.sdk.core.deltas;

import at.jku.isse.designspace.sdk.core.model.Element;
import at.jku.isse.designspace.sdk.core.model.Id;

public class Delta {

    public final Id elementId;
    private final Element element;
    private final String change;

    public Delta(Element element, String change) {
        this.elementId = element.id();
        this.element = element;
        this.change = change;
    }

    public Id elementId() {
        return elementId;
    }

    public Element element() {
        return element;
    }

    @Override
    public String toString() {
        return change + " on " + element.name() + " (" + elementId + ")";
    }
}
