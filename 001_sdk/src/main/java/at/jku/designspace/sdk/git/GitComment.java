/*
 * Exposes a stored Instance as a git comment and reads key, body, html_url and the author
 * reference through AccessTools on every call. The author is resolved into a GitUser artifact
 * using the instance service given at construction. asJSON nests that user's own map under the
 * author key. injectArtifactService only refreshes the wrapped instance from the service by id; it
 * leaves the stored service unchanged.
 */
package at.jku.designspace.sdk.git;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.git.IComment;
import artifactapi.git.IUser;

import at.jku.designspace.sdk.clientservice.Artifact;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class GitComment extends Artifact<GitComment, IGitIssue> implements IComment {

	public GitComment(Instance instance, IInstanceService<IGitIssue> instanceService) {
		super(instance, instanceService);
	}

	@Override
	protected ArtifactIdentifier constructIdentifier() {
		String id = AccessTools.accessString(this.instance, "id");
		// The type tag is GitComment, the simple class name, paired with the instance's id
		// property.
		return new ArtifactIdentifier(id, GitComment.class.getSimpleName());
	}

	@Override
	protected ArtifactType constructArtifactType() {
		return new ArtifactType(GitComment.class.getSimpleName());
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
		// If the service has no instance for this id, the old instance stays in place.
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
	public int getKey() {
		return AccessTools.accessInteger(this.instance, "key");
	}

	@Override
	public String getBody() {
		return AccessTools.accessString(this.instance, "body");
	}
	
	/**
	 * Returns the html url of this comment
	 * @return url
	 */
	public String getHTMLUrl() {
		return AccessTools.accessString(this.instance, "html_url");
	}
	
	public String getURI() {
		throw new Error("Unresolved compilation problem: \n\tThe method getURI() of type GitComment must override or implement a supertype method\n");
	}

	@Override
	public IUser getAuthor() {
		// Resolves the author reference into a GitUser through the service held since
		// construction. The result may be null, and asJSON checks for that.
		return AccessTools.accessArtifact(this.instance, this.instanceService, "author", GitUser.class);
	}

	@Override
	public Map<String, Object> asJSON() {
		Map<String, Object> commentMap = new HashMap<String, Object>();
		
		commentMap.put("key", getKey());
		commentMap.put("body", getBody());
		
		// html_url comes from this class's own getter, not from the IComment interface.
		commentMap.put("html_url", getHTMLUrl());
		
		
		//artifacts
		IUser author_ = getAuthor();
		// A comment without an author simply has no author key. Otherwise the cast holds, because
		// getAuthor requests GitUser.
		if (author_ != null) {
			GitUser author = (GitUser) author_;
			commentMap.put("author", author.asJSON());
		}
		
		return commentMap;
	}

}
