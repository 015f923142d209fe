// Stand-in for the artifact API: a Jira issue.
package artifactapi.jira;

import artifactapi.IArtifact;

public interface IJiraArtifact extends IArtifact {
}
