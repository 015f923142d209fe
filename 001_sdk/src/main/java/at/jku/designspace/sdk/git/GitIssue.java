/*
 * Presents a stored Instance as a git issue that may also carry a linked pull request. Scalar
 * fields are read from instance properties on each call. References are resolved into artifacts
 * through the instance service: assignee, reporter, repository, comments, linked issues and the
 * pull request. injectArtifactService stores the given service and then calls fetchThis, which
 * asks the service to load the issue unless it is flagged fullyFetched, and fills a missing
 * instance by id. asJSON hands off entirely to the pull request's map when one is linked;
 * otherwise it assembles the issue's own nested map.
 */
package at.jku.designspace.sdk.git;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.git.IComment;
import artifactapi.git.IPullRequest;
import artifactapi.git.IRepository;
import artifactapi.git.IUser;

import at.jku.designspace.sdk.clientservice.Artifact;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.ListProperty;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class GitIssue extends Artifact<GitIssue, IGitIssue> implements IGitIssue  {

	public GitIssue(Instance instance, IInstanceService<IGitIssue> instanceService) {
		super(instance, instanceService);
		// The assertion runs after super, so a null instance or service is only caught when
		// assertions are enabled.
		assert instance != null && instanceService != null;
	}

	@Override
	protected ArtifactIdentifier constructIdentifier() {
		String id = AccessTools.accessString(this.instance, "id");
		// Unlike the sibling classes, the type tag here is the interface name IGitIssue, not the
		// class name.
		return new ArtifactIdentifier(id, IGitIssue.class.getSimpleName());
	}

	@Override
	protected ArtifactType constructArtifactType() {
		return new ArtifactType(IGitIssue.class.getSimpleName());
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
		// The service must be stored before fetchThis runs, because fetchThis reads it from the
		// field.
		this.instanceService = (IInstanceService<IGitIssue>)iArtifactService;
		this.fetchThis();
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

	@Override
	public String getTitle() {
		return AccessTools.accessString(this.instance, "title");
	}

	/**
	 * Returns the html url of this issue
	 * @return url
	 */
	public String getHTMLUrl() {
		return AccessTools.accessString(this.instance, "html_url");
	}

	public String getURI() {
		throw new Error("Unresolved compilation problem: \n\tThe method getURI() of type GitIssue must override or implement a supertype method\n");
	}
	
	public Map<String, String> getProjectStatus() {
		// The map is resolved through AccessTools with GitIssue and GitProject as the types
		// passed. asJSON stores the result under projectStatus even when it is null.
		return AccessTools.accessUserDefinedMap(this.instance, this.instanceService, "projectStatus", GitIssue.class, GitProject.class);
	}

	/**
	 * Returns the time when this issue was closed. If the issue is open this will return null
	 * @return Closed at date or null
	 */
	public Instant closedAt() {
		String closedAt = AccessTools.accessString(this.instance, "closedAt");
		// Instant.parse expects an ISO-8601 instant, such as the one Instant.toString produces.
		// Other text throws DateTimeParseException instead of yielding null.
		if (closedAt != null) {
			return Instant.parse(closedAt);
		}
		return null;
	}
	
	/**
	 * Returns a list of all tags attached to this issue
	 * @return String[] with tag names
	 */
	public String[] getTags() {
		if (this.instance.hasProperty("labels")) {
			ListProperty listProperty = this.instance.propertyAsList("labels");
			if (listProperty != null) {
				// Each label is cast to String, so a non-String element throws ClassCastException.
				// The array keeps the list's order.
				List list = listProperty.get();

				String[] labels = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					String label = (String) list.get(i);
					labels[i] = label;
				}
				return labels;
			}
		}
		// If there is no labels property or the list is null, an empty array is returned, never
		// null.
		return new String[0];
	}
	
	/**
	 * Returns the assignee of this issue
	 * @return Assignee
	 */
	public IUser getAssignee() {
		return AccessTools.accessArtifact(this.instance, this.instanceService, "assignee", GitUser.class);
	}
	
	/**
	 * Returns the reporter of this issue
	 * @return Reporter
	 */
	public IUser getReportedBy() {
		return AccessTools.accessArtifact(this.instance, this.instanceService, "reportedBy", GitUser.class);
	}
	
	@Override
	public String getRepository() {
		IRepository repository = AccessTools.accessArtifact(this.instance, this.instanceService, "repository", GitRepository.class);
		if (repository != null) {
			// Only the repository's name is returned; getRepositoryObject gives the artifact
			// itself.
			return repository.getName();
		} else {
			return null;
		}
	}
	
	@Override
	public List<IComment> getComments() {
		List<GitComment> comments = AccessTools.accessListOfArtifacts(this.instance, this.instanceService, "comments", GitComment.class);
		return comments.stream().map(comment -> (IComment)comment).collect(Collectors.toList());
	}

	@Override
	public int[] getLinkedIssueKeys() {
		if (this.instance.hasProperty("linkedIssues")) {
			ListProperty<Instance> listProperty = this.instance.propertyAsList("linkedIssues");
			if (listProperty != null) {
				List<Instance> list = listProperty.get();

				// The array has one slot per linked instance, in list order. Slots whose key is
				// missing or cannot be parsed stay 0. The catch covers both the String cast and
				// parseInt, so keys "12", null and "x" give [12, 0, 0].
				int[] keys = new int[list.size()];
				for (int i = 0; i < list.size(); i++) {
					Instance issueInstance = list.get(i);
					Object key = issueInstance.propertyAsValue("key");
					if (key != null) {
						try {
							keys[i] = Integer.parseInt((String) key);
						} catch (Exception e) {
							// keys that cannot be parsed stay 0
						}
					}
				}
				return keys;
			}
		}
		return new int[0];
	}

	public Optional<IPullRequest> getAsPullRequest() {
		IPullRequest pullRequest = AccessTools.accessArtifact(this.instance, this.instanceService, "linkedPullRequest", GitPullRequest.class);
		if (pullRequest != null) {
			return Optional.of(pullRequest);
		} else {
			return Optional.empty();
		}
	}

	@Override
	public IRepository getRepositoryObject() {
		return AccessTools.accessArtifact(this.instance, this.instanceService, "repository", GitRepository.class);
	}

	@Override
	public List<IGitIssue> getLinkedArtifacts() {
		ArrayList<IGitIssue> linkedIssues = new ArrayList<IGitIssue>();

		if (this.instance.hasProperty("linkedIssues")) {
			ListProperty listProperty = this.instance.propertyAsList("linkedIssues");
			if (listProperty != null) {
				List list = listProperty.get();

				for (int i = 0; i < list.size(); i++) {
					Instance issueInstance = (Instance)list.get(i);
					// The id property is cast to String. The issue is looked up in the service
					// cache first and fetched through get only on a miss.
					String id = (String)issueInstance.property("id").get();
					Optional<IArtifact> artifact_ = this.instanceService.searchInCache(id);
					if (artifact_.isPresent()) {
						// A cached artifact is cast to GitIssue before it is added.
						linkedIssues.add((GitIssue)artifact_.get());
					} else {
						// Ids the service cannot resolve are skipped, so the returned list can be
						// shorter than the linkedIssues property.
						Optional<IGitIssue> issue_ = this.instanceService.get(id);
						if (issue_.isPresent()) {
							linkedIssues.add(issue_.get());
						}
					}
				}
			}
		}
		
		return linkedIssues;
	}

	private void fetchThis() {
		if (instanceService != null) {
			// The flag defaults to not fetched when the instance, the property or its value is
			// missing.
			boolean fullyFetched = false;
			if (instance != null && instance.hasProperty("fullyFetched")) {
				Property property = instance.property("fullyFetched");
				if (property.value != null) {
					fullyFetched = (boolean) property.value;
				}
			}

			if (!fullyFetched) {
				// The returned Optional is not used here; the call is made only for its effect
				// within the service.
				instanceService.get(this.artifactIdentifier.getId());
			}
			// Only a null instance is replaced; an existing instance is kept even after the get
			// call above.
			if (instance == null) {
				Optional<Instance> instance_ = instanceService.getInstance(artifactIdentifier.getId());
				if (instance_.isPresent()) {
					instance = instance_.get();
				}
			}
		}
	}

	@Override
	public Map<String, Object> asJSON() {
		Optional<IPullRequest> pullRequest = getAsPullRequest();

		// A linked pull request takes over serialisation. Its map is returned, and none of the
		// issue keys below are added.
		if (pullRequest.isPresent()) {
			GitPullRequest request = (GitPullRequest)pullRequest.get();
			return request.asJSON();
		} else {

			Map<String, Object> issueMap = new HashMap<String, Object>();

			issueMap.put("key", getKey());
			issueMap.put("body", getBody());
			issueMap.put("title", getTitle());

			issueMap.put("html_url", getHTMLUrl());

			issueMap.put("repository", getRepository());

			Map<String, String> projectStatus = getProjectStatus();
			issueMap.put("projectStatus", projectStatus);

			Instant closedAt = closedAt();
			// closedAt is left out for issues without one, and is otherwise written back in
			// Instant's ISO-8601 form.
			if (closedAt != null) {
				issueMap.put("closedAt", closedAt.toString());
			}


			IUser assignee_ = getAssignee();
			if (assignee_ != null) {
				GitUser assignee = (GitUser) assignee_;
				issueMap.put("assignee", assignee.asJSON());
			}

			IUser reporter_ = getReportedBy();
			if (reporter_ != null) {
				GitUser reporter = (GitUser) reporter_;
				issueMap.put("reporter", reporter.asJSON());
			}

			List<IComment> comments = getComments();
			// Comments become a list of each GitComment's own map, including its nested author.
			if (comments != null) {
				ArrayList<Map<String, Object>> commentList = new ArrayList<Map<String, Object>>();
				for (IComment comment : comments) {
					GitComment gitComment = (GitComment) comment;
					commentList.add(gitComment.asJSON());
				}
				issueMap.put("comments", commentList);
			}

			int[] linkedIssues = getLinkedIssueKeys();
			// Linked issues appear only as their integer keys, with 0 wherever a key could not be
			// parsed.
			if (linkedIssues != null) {
				ArrayList<Integer> keys = new ArrayList<Integer>();
				for (int key : linkedIssues) {
					keys.add(key);
				}
				issueMap.put("linkedIssues", keys);
			}

			String[] tags = getTags();
			// getTags returns an empty array rather than null, so tags is always written, possibly
			// as an empty list.
			if (tags != null) {
				ArrayList<String> tagList = new ArrayList<String>();
				for (String tag : tags) {
					tagList.add(tag);
				}
				issueMap.put("tags", tagList);
			}

			return issueMap;
		} 
	}

}
