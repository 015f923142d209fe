// Stand-in for the artifact API: a field of a Jira issue.
package artifactapi.jira.subtypes;

public interface IJiraIssueField {
}
