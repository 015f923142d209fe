// Stand-in for the artifact API: a Git pull request.
package artifactapi.git;

import artifactapi.IArtifact;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface IPullRequest extends IArtifact {
    String[] getTags();

    IUser getAssignee();

    IUser getReportedBy();

    Instant closedAt();

    Instant getMergedAt();

    IUser getMergedBy();

    ICommit getHead();

    ICommit getBase();

    String getRepository();

    List<IComment> getComments();

    int[] getLinkedIssueKeys();

    Optional<IPullRequest> getAsPullRequest();

    List<ICommit> getCommits();

    List<IUser> getRequestedReviewers();

    Map<String, Object> asJSON();
}
