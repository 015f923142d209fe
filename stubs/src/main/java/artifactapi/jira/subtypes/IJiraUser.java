// Stand-in for the artifact API: a Jira user.
package artifactapi.jira.subtypes;

import java.net.URI;

public interface IJiraUser {
    URI getSelf();

    String getName();

    String getDisplayName();

    String getAccoutId();

    String getEmailAddress();

    boolean isActive();
}
