// Stand-in for the artifact API: a Jira issue type.
package artifactapi.jira.subtypes;

public interface IJiraIssueType {
    String getName();
}
