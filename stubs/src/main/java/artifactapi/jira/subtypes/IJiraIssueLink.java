// Stand-in for the artifact API: a link between Jira issues.
package artifactapi.jira.subtypes;

public interface IJiraIssueLink {
}
