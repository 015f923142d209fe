// Stand-in for the artifact API: a Jira version.
package artifactapi.jira.subtypes;

import java.net.URI;
import java.util.Date;

public interface IJiraVersion {
    URI getSelf();

    Long getId();

    String getDescription();

    String getName();

    boolean isArchived();

    boolean isReleased();

    Date getReleaseDate();
}
