// Stand-in for the artifact API: a Jira priority.
package artifactapi.jira.subtypes;

public interface IJiraBasicPriority {
}
