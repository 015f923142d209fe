// Stand-in for the artifact API: a Jira status.
package artifactapi.jira.subtypes;

import java.net.URI;

public interface IJiraStatus {
    URI getSelf();

    String getName();

    Long getId();

    String getDescription();

    IJiraStatusCategory getStatusCategory();
}
