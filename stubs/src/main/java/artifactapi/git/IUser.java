// Stand-in for the artifact API: a Git user.
package artifactapi.git;

import artifactapi.IArtifact;
import java.util.Map;

public interface IUser extends IArtifact {
    Map<String, Object> asJSON();
}
