package at.jku.designspace.sdk.clientservice;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.isse.designspace.sdk.core.model.Instance;

/**
 * Artifacts are the interface the client sees. It wraps the Designspace entity Instance.
 * The generic type T describes the wrapper (this instance) class.
 * The second generic type U describes the IArtifact representing the artifact from the repo.
 *
 * @param <U> specifies the representation for this artifact.
 * @param <T> specifies the wrapper class for this artifact.
 */
public abstract class Artifact<T extends IArtifact, U extends IArtifact> implements IArtifact {

    protected ArtifactIdentifier artifactIdentifier;

    protected ArtifactType artifactType;

    /**
     * Transient, so Java serialization skips this and the next field; on a deserialized copy both
     * are null, while the identifier and type survive.
     */
    protected transient IInstanceService<U> instanceService;

    protected transient Instance instance;

    public Artifact(Instance instance, IInstanceService<U> is) {
        assert (instance != null && is != null);
        this.instance = instance;
        this.instanceService = is;
        // Both abstract builders run here, before any subclass field initialisers. Implementations
        // may rely only on instance and instanceService being set.
        artifactIdentifier = constructIdentifier();
        artifactType = constructArtifactType();
    }

    /**
     * implement how to construct the type of this artifact;
     *
     * @return The created ArtifactType
     */
    protected abstract ArtifactType constructArtifactType();

    /**
     * implements how to construct the identifier of this artifact
     *
     * @return The created ArtifactIdentifier
     */
    protected abstract ArtifactIdentifier constructIdentifier();
}
