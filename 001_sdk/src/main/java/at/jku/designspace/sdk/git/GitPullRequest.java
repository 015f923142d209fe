/*
 * Wraps a design-space Instance as a pull-request artifact. Each getter reads a named property of
 * that instance through AccessTools. Plain fields come back as strings or ints, and timestamps are
 * parsed into Instant. References to users, commits and comments are resolved through the shared
 * instanceService into GitUser, GitCommit and GitComment objects. injectArtifactService replaces
 * that service and then refreshes the instance via fetchThis, and asJSON walks the getters to
 * build one nested map.
 */
package at.jku.designspace.sdk.git;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.git.IComment;
import artifactapi.git.ICommit;
import artifactapi.git.IPullRequest;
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

/**
 * A light-weight proxy for a Git pull request.
 */
public class GitPullRequest extends Artifact<GitPullRequest, IGitIssue> implements IPullRequest {

    public GitPullRequest(Instance instance, IInstanceService<IGitIssue> instanceService) {
        super(instance, instanceService);
    }

    @Override
    protected ArtifactIdentifier constructIdentifier() {
        // The identifier pairs the instance's id property with the simple class name, so a pull
        // request whose id is "42" gets id "42" and the name "GitPullRequest".
        String id = AccessTools.accessString(instance, "id");
        return new ArtifactIdentifier(id, GitPullRequest.class.getSimpleName());
    }

    @Override
    protected ArtifactType constructArtifactType() {
        // The artifact type uses the same simple class name that forms the second part of the
        // identifier.
        return new ArtifactType(GitPullRequest.class.getSimpleName());
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return artifactIdentifier;
    }

    @Override
    public ResourceLink convertToResourceLink() {
        return null;
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        assert (iArtifactService != null);
        // The cast checks only that the argument is an IInstanceService, and anything else throws
        // ClassCastException here; the assert above runs only when assertions are enabled.
        this.instanceService = (IInstanceService<IGitIssue>) iArtifactService;
        // fetchThis reads both artifactIdentifier and the new service, so the service has to be
        // stored before this call.
        fetchThis();
    }

    @Override
    public IArtifact getParentArtifact() {
        return null;
    }

    @Override
    public void setRemovedAtOriginFlag() {
        // TODO add removed at origin property in schema
    }

    @Override
    public boolean isRemovedAtOrigin() {
        // TODO add removed at origin property in schema with false as default
        return false;
    }

    public int getKey() {
        // key is read as an integer, while id is read as a string for the identifier.
        return AccessTools.accessInteger(instance, "key");
    }

    public String getBody() {
        return AccessTools.accessString(instance, "body");
    }

    public String getTitle() {
        return AccessTools.accessString(instance, "title");
    }

    public String getName() {
        return AccessTools.accessString(instance, "name");
    }

    public String getHTMLUrl() {
        return AccessTools.accessString(instance, "html_url");
    }

    public String getURI() {
        throw new UnsupportedOperationException();
    }

    public Map<String, String> getProjectStatus() {
        // Delegates to AccessTools with GitProject as the referenced type and returns the entries
        // as String keys and values.
        return AccessTools.accessUserDefinedMap(instance, instanceService, "projectStatus", GitPullRequest.class, GitProject.class);
    }

    @Override
    public String[] getTags() {
        // TODO: Add tags to schema
        if(instance.hasProperty("tags")) {
            @SuppressWarnings("unchecked")
            ListProperty<String> listProperty = (ListProperty<String>) instance.propertyAsList("tags");
            // The list is copied element by element into a new array, so ["bug", "ui"] gives a
            // two-entry array; a missing tags property or a null list both fall through to an
            // empty array rather than null.
            if(listProperty != null) {
                List<String> list = listProperty.get();
                String[] labels = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    String label = list.get(i);
                    labels[i] = label;
                }
                return labels;
            }
        }
        return new String[0];
    }

    @Override
    public IUser getAssignee() {
        // User references are resolved through instanceService as GitUser objects, which is what
        // lets asJSON cast them back.
        return AccessTools.accessArtifact(instance, instanceService, "assignee", GitUser.class);
    }

    @Override
    public IUser getReportedBy() {
        return AccessTools.accessArtifact(instance, instanceService, "reportedBy", GitUser.class);
    }

    @Override
    public java.time.Instant closedAt() {
        // A stored string must be in the ISO-8601 instant form that Instant.parse accepts, or
        // DateTimeParseException is thrown; an absent value returns null instead of throwing.
        var closedAt = AccessTools.accessString(instance, "closedAt");
        if (closedAt != null) {
            return Instant.parse(closedAt);
        }
        else {
            return null;
        }
    }

    @Override
    public java.time.Instant getMergedAt() {
        // Same parsing rule as closedAt: ISO-8601 text becomes an Instant and null stays null.
        var mergedAt = AccessTools.accessString(instance, "mergedAt");
        if (mergedAt != null) {
            return Instant.parse(mergedAt);
        }
        else {
            return null;
        }
    }

    @Override
    public IUser getMergedBy() {
        return AccessTools.accessArtifact(instance, instanceService, "mergedBy", GitUser.class);
    }

    @Override
    public ICommit getHead() {
        // head and base are resolved as GitCommit artifacts, so asJSON can cast them back to
        // GitCommit.
        return AccessTools.accessArtifact(instance, instanceService, "head", GitCommit.class);
    }

    @Override
    public ICommit getBase() {
        return AccessTools.accessArtifact(instance, instanceService, "base", GitCommit.class);
    }

    @Override
    public String getRepository() {
        return AccessTools.accessString(instance, "repository");
    }

    @Override
    public List<IComment> getComments() {
        // A List<GitComment> cannot stand in for a List<IComment> in Java generics, so each
        // element is widened by a stream map into a new list.
        List<GitComment> comments = AccessTools.accessListOfArtifacts(instance, instanceService, "comments", GitComment.class);
        return comments.stream()
                .map(comment -> (IComment) comment)
                .collect(Collectors.toList());
    }

    @Override
    public int[] getLinkedIssueKeys() {
        if(instance.hasProperty("linkedIssues")) {
            @SuppressWarnings("unchecked")
            ListProperty<Integer> listProperty = (ListProperty<Integer>) instance.propertyAsList("linkedIssues");
            if(listProperty != null) {
                List<Integer> list = listProperty.get();
                // Each boxed Integer is unboxed, so a stored list [3, 7] becomes int[]{3, 7}; a
                // null element would throw NullPointerException during unboxing.
                return list.stream().mapToInt(prop -> (int) prop).toArray();
            }
        }
        return new int[0];
    }

    @Override
    public Optional<IPullRequest> getAsPullRequest() {
        // A pull request serves as its own pull-request view, so this Optional is never empty.
        return Optional.of(this);
    }

    @Override
    public List<ICommit> getCommits() {
        List<GitCommit> commits = AccessTools.accessListOfArtifacts(instance, instanceService, "commits", GitCommit.class);
        return commits.stream()
                .map(commit -> (ICommit) commit)
                .collect(Collectors.toList());
    }

    @Override
    public List<IUser> getRequestedReviewers() {
        List<GitUser> users = AccessTools.accessListOfArtifacts(instance, instanceService, "requestedReviewers", GitUser.class);
        return users.stream()
                .map(user -> (IUser) user)
                .collect(Collectors.toList());
    }

    // Loads the full instance through the service unless it is already marked as fully fetched
    private void fetchThis() {
        if (instanceService != null) {
            boolean fullyFetched = false;
            // The flag is read only when an instance exists and has the property, and a null value
            // counts as not fetched.
            if (this.instance != null && this.instance.hasProperty("fullyFetched")) {
                Property fetched = this.instance.property("fullyFetched");
                if (fetched.value !=  null) {
                    fullyFetched = (Boolean) fetched.value;
                }
            }
            if (!fullyFetched) {
                // The artifact is requested by id whenever the flag is false or absent, and the
                // value this call returns is not assigned.
                instanceService.get(artifactIdentifier.getId());
            }
            // The instance is filled from getInstance only when none is held, and an empty
            // Optional leaves it null.
            if (this.instance == null) {
                Optional<Instance> instance_ = instanceService.getInstance(artifactIdentifier.getId());
                if (instance_.isPresent()) {
                    this.instance = instance_.get();
                }
            }
        }
    }

    @Override
    public Map<String, Object> asJSON() {
        // Plain fields are put even when their value is null, while timestamps and single
        // references are added only when present.
        Map<String, Object> pullRequestMap = new HashMap<>();
        pullRequestMap.put("key", getKey());
        pullRequestMap.put("name", getName());
        pullRequestMap.put("title", getTitle());
        pullRequestMap.put("body", getBody());
        pullRequestMap.put("html_url", getHTMLUrl());
        pullRequestMap.put("repository", getRepository());
        pullRequestMap.put("projectStatus", getProjectStatus());

        var closedAt = closedAt();
        if (closedAt != null) {
            // Instants are written back as their ISO-8601 toString text, the same form that
            // closedAt() parses.
            pullRequestMap.put("closedAt", closedAt.toString());
        }
        var mergedAt = getMergedAt();
        if (mergedAt != null) {
            pullRequestMap.put("mergedAt", mergedAt.toString());
        }

        var reporter_ = getReportedBy();
        if (reporter_ != null) {
            // The cast holds because getReportedBy resolves the reference as a GitUser.
            GitUser reporter = (GitUser) reporter_;
            pullRequestMap.put("reportedBy", reporter.asJSON());
        }

        var merger_ = getMergedBy();
        if (merger_ != null) {
            GitUser merger = (GitUser) merger_;
            pullRequestMap.put("mergedBy", merger.asJSON());
        }

        var head_ = getHead();
        if (head_ != null) {
            GitCommit head = (GitCommit) head_;
            pullRequestMap.put("head", head.asJSON());
        }
        var base_ = getBase();
        if (base_ != null) {
            GitCommit base = (GitCommit) base_;
            pullRequestMap.put("base", base.asJSON());
        }

        var commits = getCommits();
        if (commits != null) {
            ArrayList<Map<String, Object>> commitList = new ArrayList<>();
            // Each commit is serialized through its own asJSON, so the result holds nested maps
            // rather than artifact objects.
            for (ICommit c : commits) {
                GitCommit commit = (GitCommit) c;
                commitList.add(commit.asJSON());
            }
            pullRequestMap.put("commits", commitList);
        }

        var reviewers = getRequestedReviewers();
        if (reviewers != null) {
            ArrayList<Map<String, Object>> userList = new ArrayList<>();
            for (IUser u : reviewers) {
                GitUser user = (GitUser) u;
                userList.add(user.asJSON());
            }
            pullRequestMap.put("requestedReviewers", userList);
        }

        var comments = getComments();
        if (comments != null) {
            ArrayList<Map<String, Object>> commentList = new ArrayList<>();
            for (IComment c : comments) {
                GitComment comment = (GitComment) c;
                commentList.add(comment.asJSON());
            }
            pullRequestMap.put("comments", commentList);
        }

        var linkedIssues = getLinkedIssueKeys();
        // getLinkedIssueKeys returns an empty array rather than null, so the linkedIssues entry is
        // present even when no issues are linked.
        if (linkedIssues != null) {
            ArrayList<Integer> keys = new ArrayList<>();
            for (int l : linkedIssues) {
                // todo add artifacts
                keys.add(l);
            }
            pullRequestMap.put("linkedIssues", keys);
            return pullRequestMap;
        }

        return pullRequestMap;
    }
}
