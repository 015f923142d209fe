// Stand-in for the artifact API: the type of a link between Jira issues.
package artifactapi.jira.subtypes;

public interface IJiraIssueLinkType {
    enum Direction {
        INBOUND,
        OUTBOUND
    }
}
