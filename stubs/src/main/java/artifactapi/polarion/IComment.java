// Stand-in for the artifact API: a comment on a Polarion work item.
package artifactapi.polarion;

import artifactapi.IArtifact;
import java.util.Map;

public interface IComment extends IArtifact {
    Map<String, Object> asJSON();
}
