package at.jku.designspace.sdk.clientservice;

import at.jku.isse.designspace.sdk.core.model.Instance;

/**
 * Lets change tracking map a cached artifact back to its Designspace instance.
 */
public interface IInstanceWrapper {
    /**
     * gets the instance behind this instance wrapper
     *
     * @return the instance behind this instance wrapper
     */
    Instance getInstance();
}
