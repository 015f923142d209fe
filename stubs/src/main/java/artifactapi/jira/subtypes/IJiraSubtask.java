// Stand-in for the artifact API: a subtask of a Jira issue.
package artifactapi.jira.subtypes;

import artifactapi.jira.IJiraArtifact;
import java.net.URI;
import java.util.Optional;

public interface IJiraSubtask {
    IJiraStatus getStatus();

    String getIssueKey();

    URI getIssueUri();

    String getSummary();

    IJiraIssueType getIssueType();

    Optional<IJiraArtifact> getSubtask();
}
