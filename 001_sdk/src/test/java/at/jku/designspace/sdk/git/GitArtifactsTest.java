/*
 * Builds Git issues, pull requests, repositories and their parts in the shared workspace and wraps
 * them through a Git InstanceService. It checks what asJSON and the list getters return. The
 * helpers create nested instances with unique names so that runs don't collide. The wrap helper
 * asks the service for an instance by its "id" property and casts the result to the requested
 * wrapper class.
 */
package at.jku.designspace.sdk.git;

import artifactapi.IArtifact;
import at.jku.designspace.sdk.clientservice.InstanceService;
import at.jku.designspace.sdk.clientservice.Service;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.User;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static at.jku.designspace.sdk.Content.instance;
import static at.jku.designspace.sdk.Content.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class GitArtifactsTest {

    /**
     * A user's id and name are both the given name, so the JSON checks can read the name back.
     * Only the instance name is made unique.
     */
    private static Instance user(String name) {
        return instance("git_user", unique(name), "id", name, "name", name);
    }

    /**
     * Each commit gets a new author, one comment and one file, so any commit's nested JSON can be
     * read in the repository and pull-request tests.
     */
    private static Instance commit(String sha) {
        return instance("git_commit", unique(sha), "id", unique(sha), "sha", sha, "author", user("carol"),
                "comments", List.of(comment("Nice")), "files", List.of(instance("git_file", unique("file"), "id", unique("file"), "name", "A.java", "fullPath", "src/A.java")));
    }

    private static Instance comment(String body) {
        return instance("git_comment", unique("cm"), "id", unique("cm"), "body", body);
    }

    /**
     * A project status is a one-element list of git_status entries pairing a project, known by its
     * id, with a status string. The wrappers turn it into a map from project id to status.
     */
    private static List<Instance> projectStatus(String project, String status) {
        return List.of(instance("git_status", unique("entry"), "status", status,
                "project", instance("git_project", unique(project), "id", project)));
    }

    private static InstanceService<GitIssue> service() {
        return new InstanceService<>(new User(unique("user")), Service.GIT, GitIssue.class, IGitIssue.class);
    }

    private static <T extends IArtifact> T wrap(InstanceService<GitIssue> service, Instance instance, Class<T> type) {
        return type.cast(service.get(instance, "id", type).orElseThrow());
    }

    @Test
    @SuppressWarnings("unchecked")
    void issueAsJSONAndLinkedIssues() {
        String linkedId = unique("linked");
        Instance linked = instance("git_issue", linkedId, "id", linkedId, "key", "8", "title", "Linked", "fullyFetched", true);
        String id = unique("issue");
        instance("git_issue", id, "id", id, "key", "7", "title", "Broken", "fullyFetched", true,
                "projectStatus", projectStatus("board", "In progress"), "labels", List.of("bug", "ui"),
                "assignee", user("dave"), "reportedBy", user("erin"), "closedAt", "2026-12-02T08:00:00Z",
                "linkedIssues", List.of(linked), "comments", List.of(comment("Seen it")));
        // Both issues are marked fullyFetched, so this get succeeds with no fetch server running.
        GitIssue issue = service().get(id).orElseThrow();

        // In the JSON, the string key becomes an integer, projectStatus a project-to-status map,
        // labels "tags" and reportedBy "reporter". Linked issues appear as their integer keys.
        Map<String, Object> json = issue.asJSON();
        assertEquals(7, json.get("key"));
        assertEquals(Map.of("board", "In progress"), json.get("projectStatus"));
        assertEquals(List.of("bug", "ui"), json.get("tags"));
        assertEquals("dave", ((Map<String, Object>) json.get("assignee")).get("name"));
        assertEquals("erin", ((Map<String, Object>) json.get("reporter")).get("name"));
        assertEquals("2026-12-02T08:00:00Z", json.get("closedAt"));
        assertEquals(List.of(8), json.get("linkedIssues"));
        assertEquals("Seen it", ((List<Map<String, Object>>) json.get("comments")).get(0).get("body"));
        // getLinkedArtifacts wraps the linked instance itself, not just its key.
        assertEquals("Linked", ((GitIssue) issue.getLinkedArtifacts().get(0)).getTitle());
    }

    @Test
    @SuppressWarnings("unchecked")
    void pullRequestAsJSONHasItsOwnBase() {
        // Here linkedIssues already holds integers, and the JSON returns them unchanged.
        Instance pull = instance("git_pull_request", unique("pr"), "id", unique("pr"), "title", "Fix",
                "head", commit("head-sha"), "base", commit("base-sha"), "commits", List.of(commit("c1"), commit("c2")),
                "mergedAt", "2026-12-03T09:30:00Z", "projectStatus", projectStatus("roadmap", "Done"),
                "requestedReviewers", List.of(user("gina")), "comments", List.of(comment("Merge it")), "linkedIssues", List.of(7));
        GitPullRequest request = wrap(service(), pull, GitPullRequest.class);

        Map<String, Object> json = request.asJSON();
        // head and base are separate commits, and each keeps its own sha in the JSON.
        assertEquals("head-sha", ((Map<String, Object>) json.get("head")).get("sha"));
        assertEquals("base-sha", ((Map<String, Object>) json.get("base")).get("sha"));
        List<Map<String, Object>> commits = (List<Map<String, Object>>) json.get("commits");
        assertEquals(List.of("c1", "c2"), List.of(commits.get(0).get("sha"), commits.get(1).get("sha")));
        assertEquals("2026-12-03T09:30:00Z", json.get("mergedAt"));
        assertEquals(Map.of("roadmap", "Done"), json.get("projectStatus"));
        assertEquals("gina", ((List<Map<String, Object>>) json.get("requestedReviewers")).get(0).get("name"));
        assertEquals("Merge it", ((List<Map<String, Object>>) json.get("comments")).get(0).get("body"));
        assertEquals(List.of(7), json.get("linkedIssues"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void repositoryListsItsPartsAndTheSmallWrappersWriteJSON() {
        // The repository's list getters wrap each nested instance: issues, pull requests, commits
        // and branches.
        InstanceService<GitIssue> service = service();
        Instance issue = instance("git_issue", unique("ri"), "id", unique("ri"), "title", "An issue");
        Instance pull = instance("git_pull_request", unique("rp"), "id", unique("rp"), "title", "A pull request");
        Instance branch = instance("git_branch", unique("br"), "id", unique("br"), "name", "main", "key", "3",
                "commit", "abc", "owner", "octo");
        Instance repository = instance("git_repository", unique("repo"), "id", unique("repo"), "name", "sdk",
                "issues", List.of(issue), "pullRequests", List.of(pull), "commits", List.of(commit("r1")),
                "branches", List.of(branch));
        GitRepository repo = wrap(service, repository, GitRepository.class);

        assertEquals("An issue", ((GitIssue) repo.getIssues().get(0)).getTitle());
        assertEquals("A pull request", ((GitPullRequest) repo.getPullRequests().get(0)).getTitle());
        assertEquals(1, repo.getPullRequests().size());
        GitCommit commit = (GitCommit) repo.getCommits().get(0);
        assertEquals("r1", commit.asJSON().get("sha"));
        assertEquals("carol", ((Map<String, Object>) commit.asJSON().get("author")).get("name"));
        assertEquals("Nice", ((List<Map<String, Object>>) commit.asJSON().get("comments")).get(0).get("body"));
        assertEquals("src/A.java", commit.getFiles().get(0).getFullPath());
        // A branch's JSON holds exactly name, key as an integer, commit and owner.
        assertEquals(Map.of("name", "main", "key", 3, "commit", "abc", "owner", "octo"), repo.getBranches().get(0).asJSON());
        assertEquals("sdk", repo.asJSON().get("name"));
        assertEquals("main", ((List<Map<String, Object>>) repo.asJSON().get("branches")).get(0).get("name"));

        Instance comment = instance("git_comment", unique("cm"), "id", unique("cm"), "key", "5", "body", "Looks good",
                "author", user("frank"));
        Map<String, Object> commentJson = wrap(service, comment, GitComment.class).asJSON();
        assertEquals("Looks good", commentJson.get("body"));
        assertEquals("frank", ((Map<String, Object>) commentJson.get("author")).get("name"));
        // A file's JSON carries only its name here, while getFullPath returns the path.
        assertEquals("A.java", commit.getFiles().get(0).asJSON().get("name"));
        assertEquals("frank", wrap(service, user("frank"), GitUser.class).asJSON().get("name"));

        // A comment, branch or file never shares its identifier with a commit of the same id.
        String shared = unique("same");
        IArtifact sharedCommit = wrap(service, instance("git_commit", unique("c"), "id", shared), GitCommit.class);
        // Each wrapper class wraps a new note that has the same id as the commit. Their
        // identifiers must differ from the commit's, so an identifier carries the artifact kind as
        // well as the id.
        for (Class<? extends IArtifact> type : List.of(GitComment.class, GitBranch.class, GitFile.class)) {
            Instance other = instance("git_note", unique("n"), "id", shared);
            assertNotEquals(sharedCommit.getArtifactIdentifier(), wrap(service, other, type).getArtifactIdentifier());
        }
    }
}
