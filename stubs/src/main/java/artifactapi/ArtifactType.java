// Stand-in for the artifact API's artifact type: a name, compared by value.
package artifactapi;

import java.io.Serializable;
import java.util.Objects;

public class ArtifactType implements Serializable {

    private final String name;

    public ArtifactType(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArtifactType && Objects.equals(name, ((ArtifactType) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
