package at.jku.designspace.sdk.clientservice.responses;

import artifactapi.ArtifactIdentifier;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;

public class NotFoundResponse implements IArtifact{

    private String msg;

    public NotFoundResponse(String msg){
        this.msg = msg;
    }
    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return null;
    }

    public ResourceLink convertToResourceLink() {
        return null;
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        // this method is intentionally left blank
    }

    public IArtifact getParentArtifact() {
        return null;
    }

    /**
     * No flag is stored, so isRemovedAtOrigin stays false after this call.
     */
    public void setRemovedAtOriginFlag() {
        // this method is intentionally left blank
    }

    public boolean isRemovedAtOrigin() {
        return false;
    }
}
