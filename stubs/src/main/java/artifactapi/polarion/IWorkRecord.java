// Stand-in for the artifact API: a work record of a Polarion work item.
package artifactapi.polarion;

import artifactapi.IArtifact;
import java.util.Map;

public interface IWorkRecord extends IArtifact {
    Map<String, Object> asJSON();
}
