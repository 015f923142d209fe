package at.jku.designspace.sdk.communication;

import at.jku.isse.designspace.sdk.core.DesignSpace;
import at.jku.isse.designspace.sdk.core.model.InstanceType;

/**
 * The instance types of the fetch protocol: a client creates a FETCH_REQUEST, the server answers
 * with a SUCCESS_RESPONSE or a NOT_FOUND_RESPONSE. Each lives in the public workspace under its
 * constant's name.
 */
public enum CommunicationBaseElementTypes implements IInstanceTypeGetter {

    FETCH_REQUEST,
    SUCCESS_RESPONSE,
    NOT_FOUND_RESPONSE;

    @Override
    public InstanceType getType() {
        return DesignSpace.PUBLIC_WORKSPACE().getInstanceType(name());
    }
}
