// Stand-in for the artifact API: a Jira project.
package artifactapi.jira.subtypes;

import java.net.URI;

public interface IJiraBasicProject {
    URI getSelf();

    String getKey();

    String getName();

    Long getId();
}
