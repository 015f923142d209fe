// Stand-in for the artifact API: a file of a Git commit.
package artifactapi.git;

import artifactapi.IArtifact;
import java.util.Map;

public interface IFile extends IArtifact {
    String getName();

    String getFullPath();

    Map<String, Object> asJSON();
}
