// Stand-in for the artifact API: a Git comment.
package artifactapi.git;

import artifactapi.IArtifact;
import java.util.Map;

public interface IComment extends IArtifact {
    int getKey();

    String getBody();

    IUser getAuthor();

    Map<String, Object> asJSON();
}
