/*
 * Writes a Jira issue, a Git issue and a Polarion work item into the public workspace, starting a
 * fetch server on it and reading each item back through a typed service. It also shows a lookup
 * that finds nothing and subscribes to changes. It then reads an issue through a workflow scope,
 * edits the summary and reads it through that wrapper again. Each service looks its item up by a
 * string that is both the instance name and its key or serviceId.
 */
package at.jku.designspace.sdk.example;

import artifactapi.ArtifactIdentifier;
import artifactapi.jira.IJiraArtifact;
import at.jku.designspace.sdk.clientservice.InstanceService;
import at.jku.designspace.sdk.clientservice.PolarionInstanceService;
import at.jku.designspace.sdk.clientservice.Service;
import at.jku.designspace.sdk.git.GitIssue;
import at.jku.designspace.sdk.git.IGitIssue;
import at.jku.designspace.sdk.jira.JiraArtifact;
import at.jku.isse.designspace.sdk.core.DesignSpace;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.User;
import at.jku.isse.designspace.sdk.core.model.Workspace;
import fetchserver.FetchServer;

/**
 * Puts a Jira issue, a Git issue and a Polarion work item into the public workspace, as the
 * server's connectors would, and reads them through the SDK.
 */
public class Example {

    private static final Workspace PUBLIC = DesignSpace.PUBLIC_WORKSPACE();

    /**
     * Sets properties from name and value pairs in order. Unlike the test helpers, it sets no "id"
     * property on its own, so each call names that property itself.
     */
    private static Instance create(String type, String name, Object... properties) {
        Instance instance = PUBLIC.createInstance(name, PUBLIC.getInstanceType(type));
        for (int i = 0; i < properties.length; i += 2) {
            instance.property((String) properties[i]).set(properties[i + 1]);
        }
        return instance;
    }

    public static void main(String[] args) {
        // The status category is created first because the status created below refers to it.
        Instance category = create("jira_status_category", "2", "id", "2", "key", "new", "name", "To Do");
        Instance issue = create("jira_issue", "DEMO-1", "key", "DEMO-1", "id", "10001",
                "summary", "Write the SDK example", "created", "2026-12-01T10:15:30.000+0100",
                "status", create("jira_status", "10000", "id", "10000", "name", "Open", "statusCategory", category),
                "priority", create("jira_priority", "3", "id", "3", "name", "Medium"),
                "project", create("jira_project", "10100", "id", "10100", "key", "DEMO", "name", "Demo project"),
                "issuetype", create("jira_issuetype", "10002", "id", "issuetype_10002", "name", "Task"),
                "reporter", create("jira_user", "alice", "id", "alice", "name", "alice", "displayName", "Alice"),
                "fullyFetched", false);
        create("git_issue", "42", "id", "42", "key", "42", "title", "Fix the build", "body", "It fails.",
                "assignee", create("git_user", "octo", "id", "octo", "login", "octo"), "fullyFetched", false);
        create("polarion_work_item", "WI-7", "serviceId", "WI-7", "title", "A requirement",
                "project", create("polarion_project", "Demo", "name", "Demo"), "fullyFetched", false);
        // Concludes the transaction that holds all the new instances, before the server starts and
        // before the services read them.
        PUBLIC.concludeTransaction();

        // The server runs on the public workspace until it is stopped at the end of main.
        FetchServer server = FetchServer.start(PUBLIC);
        User user = new User("example");
        // Each generic service is given the wrapper class and the artifact interface that class
        // implements.
        InstanceService<JiraArtifact> jira = new InstanceService<>(user, Service.JIRA, JiraArtifact.class, IJiraArtifact.class);
        InstanceService<GitIssue> git = new InstanceService<>(user, Service.GIT, GitIssue.class, IGitIssue.class);
        // The project name "Demo" matches the project given to work item WI-7.
        PolarionInstanceService polarion = new PolarionInstanceService(user, Service.POLARION, "Demo");

        System.out.println("Jira issue: " + jira.get("DEMO-1").orElseThrow().asJSON());
        System.out.println("Git issue: " + git.get("42").orElseThrow().asJSON());
        System.out.println("Polarion work item: " + polarion.get("WI-7").orElseThrow().asJSON());
        // A key with no matching instance gives an empty Optional.
        if (jira.get("DEMO-404").isEmpty()) {
            System.out.println("Jira issue DEMO-404 was not found");
        }

        // The subscriber receives the changed artifacts together with the id of the scope they
        // were changed in, and prints one line for each artifact.
        jira.addChangeSubscriber((artifacts, scopeId) -> artifacts.forEach(artifact -> System.out.println(
                "Change notice in scope " + scopeId + ": " + artifact.getArtifactIdentifier().getId() + " changed")));
        // Fetches DEMO-1 under the workflow id "example-workflow". The summary is then changed in
        // the public workspace and the transaction is concluded, after which the summary is read
        // again through this same wrapper.
        var scoped = jira.get(new ArtifactIdentifier("DEMO-1", "IJiraArtifact"), "example-workflow").orElseThrow();
        issue.property("summary").set("Write and run the SDK example");
        PUBLIC.concludeTransaction();
        System.out.println("Summary in the scope now: " + ((JiraArtifact) scoped).getSummary());

        // Stops the fetch server started above.
        server.stop();
    }
}
