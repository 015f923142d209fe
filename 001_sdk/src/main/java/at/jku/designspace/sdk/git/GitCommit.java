/*
 * Presents a stored Instance as a git commit. Scalar fields are read directly: sha, repository,
 * message and the addition and deletion totals. Author, committer, files and comments are
 * references, resolved into GitUser, GitFile and GitComment artifacts through the instance
 * service. asJSON walks these getters to build a nested map, calling asJSON on each user and
 * comment so that referenced artifacts appear as embedded maps. injectArtifactService refreshes
 * the wrapped instance by id but does not replace the service used for these resolutions.
 */
package at.jku.designspace.sdk.git;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.git.IComment;
import artifactapi.git.ICommit;
import artifactapi.git.IFile;
import artifactapi.git.IUser;

import at.jku.designspace.sdk.clientservice.Artifact;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class GitCommit extends Artifact<GitCommit, IGitIssue> implements ICommit {

	public GitCommit(Instance instance, IInstanceService<IGitIssue> instanceService) {
		super(instance, instanceService);
	}

	@Override
	protected ArtifactIdentifier constructIdentifier() {
		String id = AccessTools.accessString(this.instance, "id");
		// The identifier pairs the instance's id property with the type tag GitCommit.
		return new ArtifactIdentifier(id, GitCommit.class.getSimpleName());
	}

	@Override
	protected ArtifactType constructArtifactType() {
		return new ArtifactType(GitCommit.class.getSimpleName());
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
		// If the service has no instance for this id, the current instance is left in place.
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
	public String getSha() {
		return AccessTools.accessString(this.instance, "sha");
	}

	@Override
	public String getRepository() {
		return AccessTools.accessString(this.instance, "repository");
	}

	/**
	 * Returns the html url of this commit
	 * @return url
	 */
	public String getHTMLUrl() {
		return AccessTools.accessString(this.instance, "html_url");
	}
	
	/**
	 * Returns this commit message
	 * @return message
	 */
	public String getCommitMessage() {
		return AccessTools.accessString(this.instance, "commitMessage");
	}
	
	/**
	 * Returns the total amount of deletions of this commit
	 * @return Total amount of deletions
	 */
	public int getTotalDeletions() {
		// The total is read from a stored property, not computed from the files list.
		return AccessTools.accessInteger(this.instance, "totalDeletions");
	}

	/**
	 * Returns the total amount of additions and modifications of this commit
	 * @return Total amount of additions and modifications
	 */
	public int getTotalAdditions() {
		return AccessTools.accessInteger(this.instance, "totalAdditions");
	}
	
	@Override
	public List<IFile> getFiles() {
		// Java generics are invariant, so a List<GitFile> cannot be returned as a List<IFile>.
		// Each element is therefore upcast into a new list.
		List<GitFile> files = AccessTools.accessListOfArtifacts(this.instance, this.instanceService, "files", GitFile.class);
		return files.stream().map(file -> (IFile)file).collect(Collectors.toList());
	}

	
	/**
	 * Returns the author of this commit
	 * @return Author
	 */
	public IUser getAuthor() {
		return AccessTools.accessArtifact(this.instance, this.instanceService, "author", GitUser.class);
	}
	
	
	/**
	 * Returns the committer of this commit
	 * @return committer
	 */
	public IUser getCommitter() {
		// This reads the committer reference, which is stored separately from author and may name
		// a different user.
		return AccessTools.accessArtifact(this.instance, this.instanceService, "committer", GitUser.class);
	}
	
	public String getURI() {
		throw new Error("Unresolved compilation problem: \n\tThe method getURI() of type GitCommit must override or implement a supertype method\n");
	}
	
	@Override
	public List<IComment> getComments() {
		List<GitComment> comments = AccessTools.accessListOfArtifacts(this.instance, this.instanceService, "comments", GitComment.class);
		// Uses the same upcast into a new list as getFiles, here from GitComment to IComment.
		return comments.stream().map(comment -> (IComment)comment).collect(Collectors.toList());
	}

	@Override
	public int[] getLinkedIssueKeys() {
		// This always returns an empty array, so asJSON writes linkedIssues as an empty list.
		return new int[0];
	}

	@Override
	public Map<String, Object> asJSON() {
		Map<String, Object> commitMap = new HashMap<String, Object>();
		
		commitMap.put("sha", getSha());
		commitMap.put("repository", getRepository());
		commitMap.put("commitMessage", getCommitMessage());
		
		commitMap.put("html_url", getHTMLUrl());
		
		commitMap.put("totalDeletions", getTotalDeletions());
		commitMap.put("totalAdditions", getTotalAdditions());
		
		//objects
		IUser author_ = getAuthor();
		// Each user is embedded as its GitUser's own map. When the reference is absent, the key is
		// left out entirely.
		if (author_ != null) {
			GitUser author = (GitUser) author_;
			commitMap.put("author", author.asJSON());
		}
		IUser committer_ = getCommitter();
		if (committer_ != null) {
			GitUser committer = (GitUser) committer_;
			commitMap.put("committer", committer.asJSON());
		}
		
		//collections
		List<IComment> comments = getComments();
		if (comments != null) {
			// Each comment becomes its own map. A commit with two comments yields a list of two
			// maps under comments, and each map may contain a nested author.
			ArrayList<Map<String, Object>> commentList = new ArrayList<Map<String, Object>>();
			for (IComment comment : comments) {
				GitComment gitComment = (GitComment) comment;
				commentList.add(gitComment.asJSON());
			}
			commitMap.put("comments", commentList);
		}
		
		int[] linkedIssues = getLinkedIssueKeys();
		if (linkedIssues != null) {
			// The ints are boxed into an ArrayList<Integer>, so the map holds a list value rather
			// than a primitive array.
			ArrayList<Integer> keys = new ArrayList<Integer>();
			for (int key : linkedIssues) {
				keys.add(key);
			}
			commitMap.put("linkedIssues", keys);
		}
		
		return commitMap;
	}

}
