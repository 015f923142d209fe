// Stand-in for the artifact API: an approval of a Polarion work item.
package artifactapi.polarion;

import artifactapi.IArtifact;
import java.util.Map;

public interface IApproval extends IArtifact {
    Map<String, Object> asJSON();
}
