// Stand-in for the artifact API: a Git branch.
package artifactapi.git;

import artifactapi.IArtifact;
import java.util.Map;

public interface IBranch extends IArtifact {
    int getKey();

    String getOwner();

    String getName();

    String getCommit();

    Map<String, Object> asJSON();
}
