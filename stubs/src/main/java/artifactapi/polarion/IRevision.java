// Stand-in for the artifact API: a Polarion revision.
package artifactapi.polarion;

import artifactapi.IArtifact;
import java.util.Map;

public interface IRevision extends IArtifact {
    Map<String, Object> asJSON();
}
