/*
 * Wraps a Designspace instance as a Git project artifact. The identifier is the instance's "id"
 * property, and its type is the simple class name. A deserialized copy gets its instance back
 * through injectArtifactService, which looks the id up in the given service.
 */
package at.jku.designspace.sdk.git;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.git.IProject;

import at.jku.designspace.sdk.clientservice.Artifact;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.util.Optional;

/**
 * A light-weight proxy for a Git project, the key of an issue's or pull request's project status.
 */
public class GitProject extends Artifact<GitProject, IGitIssue> implements IProject {

	public GitProject(Instance instance, IInstanceService<IGitIssue> instanceService) {
		super(instance, instanceService);
	}

	@Override
	protected ArtifactIdentifier constructIdentifier() {
		String id = AccessTools.accessString(this.instance, "id");
		return new ArtifactIdentifier(id, GitProject.class.getSimpleName());
	}

	@Override
	protected ArtifactType constructArtifactType() {
		return new ArtifactType(GitProject.class.getSimpleName());
	}

	@Override
	public ArtifactIdentifier getArtifactIdentifier() {
		return this.artifactIdentifier;
	}

	@Override
	public ResourceLink convertToResourceLink() {
		return null;
	}

	@Override
	public void injectArtifactService(IArtifactService iArtifactService) {
		assert iArtifactService != null;
		IInstanceService<IGitIssue> gitService = (IInstanceService<IGitIssue>) iArtifactService;
		Optional<Instance> instance_ = gitService.getInstance(this.artifactIdentifier.getId());
		if (instance_.isPresent()) {
			this.instance = instance_.get();
		}
	}

	@Override
	public IArtifact getParentArtifact() {
		return null;
	}

	@Override
	public void setRemovedAtOriginFlag() {
	}

	@Override
	public boolean isRemovedAtOrigin() {
		return false;
	}
}
