// Stand-in for the artifact API: a Jira status category.
package artifactapi.jira.subtypes;

import java.net.URI;

public interface IJiraStatusCategory {
    Long getId();

    URI getSelf();

    String getKey();

    String getName();
}
