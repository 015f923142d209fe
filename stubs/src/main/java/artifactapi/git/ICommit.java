// Stand-in for the artifact API: a Git commit.
package artifactapi.git;

import artifactapi.IArtifact;
import java.util.List;
import java.util.Map;

public interface ICommit extends IArtifact {
    String getSha();

    String getRepository();

    List<IFile> getFiles();

    List<IComment> getComments();

    int[] getLinkedIssueKeys();

    Map<String, Object> asJSON();
}
