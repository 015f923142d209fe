// Stand-in for the artifact API's identifier: an artifact's id and type, compared by value.
package artifactapi;

import java.io.Serializable;
import java.util.Objects;

public class ArtifactIdentifier implements Serializable {

    private final String id;
    private final String type;

    public ArtifactIdentifier(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArtifactIdentifier && Objects.equals(id, ((ArtifactIdentifier) o).id)
                && Objects.equals(type, ((ArtifactIdentifier) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }
}
