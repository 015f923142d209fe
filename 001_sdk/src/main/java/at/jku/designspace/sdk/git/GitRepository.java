/*
 * Wraps a design-space Instance as a repository artifact whose getters read named instance
 * properties through AccessTools. Plain fields come back as strings. The issues, pull request,
 * commit and branch lists are resolved through instanceService into GitIssue, GitPullRequest,
 * GitCommit and GitBranch objects and then widened to their interface types. injectArtifactService
 * stores a new service and reloads the instance by id, and asJSON turns the plain fields, the
 * owner and the branches into one nested map.
 */
package at.jku.designspace.sdk.git;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.git.IBranch;
import artifactapi.git.ICommit;
import artifactapi.git.IIssue;
import artifactapi.git.IProject;
import artifactapi.git.IPullRequest;
import artifactapi.git.IRepository;
import artifactapi.git.ITag;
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

/**
 * A light-weight proxy for a Git repository.
 */
public class GitRepository extends Artifact<GitRepository, IGitIssue> implements IRepository {

    public GitRepository(Instance instance, IInstanceService<IGitIssue> rs) {
        super(instance, rs);
    }

    @Override
    protected ArtifactIdentifier constructIdentifier() {
        String id = AccessTools.accessString(instance, "id");
        // The identifier uses the simple class name, while the artifact type below uses the fully
        // qualified name, so the two strings differ for the same repository.
        return new ArtifactIdentifier(id, GitRepository.class.getSimpleName());
    }

    @Override
    protected ArtifactType constructArtifactType() {
        return new ArtifactType(GitRepository.class.getName());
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
        // This raw cast accepts any IInstanceService, and any other argument throws
        // ClassCastException here.
        this.instanceService = (IInstanceService) iArtifactService;
        // The instance is swapped only if the service finds one with this id; otherwise the
        // current instance stays in place.
        Optional<Instance> repoInstance = instanceService.getInstance(artifactIdentifier.getId());
        if (repoInstance.isPresent()) this.instance = repoInstance.get();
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

    public String getDescription() {
        return AccessTools.accessString(instance, "description");
    }

    public String getHomepage() {
        return AccessTools.accessString(instance, "homepage");
    }

    @Override
    public String getName() {
        return AccessTools.accessString(instance, "name");
    }

    public String getHTMLUrl() {
        return AccessTools.accessString(instance, "html_url");
    }

    public String getGitUrl() {
        return AccessTools.accessString(instance, "git_url");
    }

    public String getURI() {
        throw new UnsupportedOperationException();
    }

    public IUser getOwner() {
        return null;
    }

    public List<ITag> getTags() {
        return null;
    }

    public List<IIssue> getIssues() {
        // Java generics do not let a List<GitIssue> stand in for a List<IIssue>, so each element
        // is mapped to IIssue; the same pattern repeats for pull requests, commits and branches.
        List<GitIssue> issues = AccessTools.accessListOfArtifacts(instance, instanceService, "issues", GitIssue.class);
        return issues.stream()
                .map(issue -> (IIssue) issue)
                .collect(Collectors.toList());
    }

    public List<IPullRequest> getPullRequests() {
        List<GitPullRequest> pulls = AccessTools.accessListOfArtifacts(instance, instanceService, "pullRequests", GitPullRequest.class);
        return pulls.stream()
                .map(pull -> (IPullRequest) pull)
                .collect(Collectors.toList());
    }

    public List<IProject> getProjects() {
        return null;
    }

    public List<ICommit> getCommits() {
        List<GitCommit> commits = AccessTools.accessListOfArtifacts(instance, instanceService, "commits", GitCommit.class);
        return commits.stream()
                .map(commit -> (ICommit) commit)
                .collect(Collectors.toList());
    }

    public List<IBranch> getBranches() {
        List<GitBranch> branches = AccessTools.accessListOfArtifacts(instance, instanceService, "branches", GitBranch.class);
        return branches.stream()
                .map(branch -> (IBranch) branch)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> asJSON() {
        // Keys mostly mirror the property names, except that git_url is exported as gitUrl; plain
        // entries are put even when their value is null.
        Map<String, Object> repositoryMap = new HashMap<>();
        repositoryMap.put("name", getName());
        repositoryMap.put("homepage", getHomepage());
        repositoryMap.put("description", getDescription());
        repositoryMap.put("html_url", getHTMLUrl());
        repositoryMap.put("gitUrl", getGitUrl());

        var owner_ = getOwner();
        // The owner entry is added only for a non-null owner, and the cast expects a GitUser.
        if (owner_ != null) {
            GitUser owner = (GitUser) owner_;
            repositoryMap.put("owner", owner.asJSON());
        }

        var branches = getBranches();
        // Each GitBranch adds its own asJSON map, and an empty branch list still produces an empty
        // branches entry.
        if (branches != null) {
            ArrayList<Map<String, Object>> branchList = new ArrayList<>();
            for (IBranch b : branches) {
                GitBranch branch = (GitBranch) b;
                branchList.add(branch.asJSON());
            }
            repositoryMap.put("branches", branchList);

            return repositoryMap;
        }

        return repositoryMap;
    }
}
