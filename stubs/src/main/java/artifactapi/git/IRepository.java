// Stand-in for the artifact API: a Git repository.
package artifactapi.git;

import artifactapi.IArtifact;
import java.util.Map;

public interface IRepository extends IArtifact {
    String getName();

    Map<String, Object> asJSON();
}
