// Stand-in for the artifact API: an attachment of a Polarion work item.
package artifactapi.polarion;

import artifactapi.IArtifact;
import java.util.Map;

public interface IAttachment extends IArtifact {
    Map<String, Object> asJSON();
}
