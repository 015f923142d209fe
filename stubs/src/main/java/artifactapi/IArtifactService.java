// Stand-in for the artifact API's artifact service: what every instance service implements.
package artifactapi;

import java.util.Optional;

public interface IArtifactService {

    boolean provides(String type);

    Optional<IArtifact> get(ArtifactIdentifier id, String workflowId);

    void injectArtifactService(IArtifact artifact, String workflowId);

    void deleteDataScope(String workflowId);
}
