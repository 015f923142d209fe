// Stand-in for the artifact API: a Polarion category.
package artifactapi.polarion;

import artifactapi.IArtifact;
import java.util.Map;

public interface ICategory extends IArtifact {
    Map<String, Object> asJSON();
}
