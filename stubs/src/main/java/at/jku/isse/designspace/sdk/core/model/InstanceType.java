// Stand-in for the Designspace core's instance type: a named element.
package at.jku.isse.designspace.sdk.core.model;

public class InstanceType extends Element {

    InstanceType(String name, Workspace workspace) {
        super(name, workspace);
    }
}
