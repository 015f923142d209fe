// Stand-in for the artifact API's artifact: what every wrapper implements.
package artifactapi;

import java.io.Serializable;

public interface IArtifact extends Serializable {

    ArtifactIdentifier getArtifactIdentifier();

    ResourceLink convertToResourceLink();

    void injectArtifactService(IArtifactService artifactService);

    IArtifact getParentArtifact();

    void setRemovedAtOriginFlag();

    boolean isRemovedAtOrigin();
}
