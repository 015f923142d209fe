/*
 * Single-method contract for objects that supply an InstanceType through getType.
 */
package at.jku.designspace.sdk.communication;

import at.jku.isse.designspace.sdk.core.model.InstanceType;

public interface IInstanceTypeGetter {
    InstanceType getType();
}
