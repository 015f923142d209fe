// Stand-in for the artifact API: a Git issue.
package artifactapi.git;

import artifactapi.IArtifact;
import java.util.List;
import java.util.Map;

public interface IIssue extends IArtifact {
    int getKey();

    String getBody();

    String getTitle();

    String getRepository();

    List<IComment> getComments();

    int[] getLinkedIssueKeys();

    Map<String, Object> asJSON();
}
