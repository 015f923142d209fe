// Stand-in for the artifact API: a Polarion user.
package artifactapi.polarion;

import artifactapi.IArtifact;
import java.util.Map;

public interface IUser extends IArtifact {
    Map<String, Object> asJSON();
}
