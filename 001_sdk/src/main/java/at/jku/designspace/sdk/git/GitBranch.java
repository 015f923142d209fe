/*
 * Wraps a stored Instance as a git branch artifact and reads key, owner, name and commit from that
 * instance's properties through AccessTools on every call, so nothing is cached in fields. The
 * identifier and the type both come from the instance's id and the simple class name.
 * injectArtifactService can swap in a fresher instance that it looks up by that id. asJSON gathers
 * the four getters into one flat map.
 */
package at.jku.designspace.sdk.git;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.git.IBranch;

import at.jku.designspace.sdk.clientservice.Artifact;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class GitBranch extends Artifact<GitBranch, IGitIssue> implements IBranch {

	public GitBranch(Instance instance, IInstanceService<IGitIssue> instanceService) {
		super(instance, instanceService);
	}

	@Override
	protected ArtifactIdentifier constructIdentifier() {
		// The identifier pairs the instance's id property with the type tag GitBranch.
		String id = AccessTools.accessString(this.instance, "id");
		return new ArtifactIdentifier(id, GitBranch.class.getSimpleName());
	}

	@Override
	protected ArtifactType constructArtifactType() {
		return new ArtifactType(GitBranch.class.getSimpleName());
	}

	@Override
	public int getKey() {
		return AccessTools.accessInteger(this.instance, "key");
	}

	@Override
	public String getOwner() {
		return AccessTools.accessString(this.instance, "owner");
	}

	@Override
	public String getName() {
		return AccessTools.accessString(this.instance, "name");
	}

	@Override
	public String getCommit() {
		return AccessTools.accessString(this.instance, "commit");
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
		// This looks up a replacement instance by this branch's id. If the service has none, the
		// current instance is kept. The passed service is used only for this lookup and is not
		// stored.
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
	public Map<String, Object> asJSON() {
		Map<String, Object> branchMap = new HashMap<String, Object>();
		
		// The keys mirror the property names the getters read. Because this is a HashMap, the key
		// order is not defined.
		branchMap.put("name", getName());
		branchMap.put("key", getKey());
		branchMap.put("commit", getCommit());
		branchMap.put("owner", getOwner());
		
		return branchMap;
	}

}
