// Stand-in for the artifact API: a Polarion project.
package artifactapi.polarion;

import artifactapi.IArtifact;
import java.util.Map;

public interface IProject extends IArtifact {
    Map<String, Object> asJSON();
}
