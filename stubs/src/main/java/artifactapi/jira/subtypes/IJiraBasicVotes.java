// Stand-in for the artifact API: the votes of a Jira issue.
package artifactapi.jira.subtypes;

public interface IJiraBasicVotes {
}
