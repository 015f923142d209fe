/*
 * Wraps a stored Instance as a file artifact, the element type that GitCommit.getFiles returns,
 * and exposes only its name and full path. Both are read from instance properties on each call.
 * The identifier and type come from the instance's id and the class name, and
 * injectArtifactService can replace the wrapped instance with one fetched by that id. asJSON
 * returns the two fields as a flat map.
 */
package at.jku.designspace.sdk.git;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.git.IFile;

import at.jku.designspace.sdk.clientservice.Artifact;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class GitFile extends Artifact<GitFile, IGitIssue> implements IFile {

	public GitFile(Instance instance, IInstanceService<IGitIssue> instanceService) {
		super(instance, instanceService);
	}

	@Override
	protected ArtifactIdentifier constructIdentifier() {
		String id = AccessTools.accessString(this.instance, "id");
		// The type tag is GitFile, paired with the instance's id property.
		return new ArtifactIdentifier(id, GitFile.class.getSimpleName());
	}

	@Override
	protected ArtifactType constructArtifactType() {
		return new ArtifactType(GitFile.class.getSimpleName());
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
		IInstanceService<GitIssue> gitService = (IInstanceService<GitIssue>) iArtifactService;
		// When the service has no instance for this id, the existing instance is kept.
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
	
	@Override
	public String getName() {
		return AccessTools.accessString(this.instance, "name");
	}

	@Override
	public String getFullPath() {
		// fullPath and name are separate stored properties; the name is not derived from the path
		// here.
		return AccessTools.accessString(this.instance, "fullPath");
	}
	
	@Override
	public Map<String, Object> asJSON() {
		Map<String, Object> fileMap = new HashMap<String, Object>();
		
		// Only these two fields are serialised. The identifier and type are not part of the map.
		fileMap.put("name", getName());
		fileMap.put("fullPath", getFullPath());
		
		
		return fileMap;
	}

}
