/*
 * Exercises InstanceService against a FetchServer running on the shared public workspace. A get
 * for an issue not yet fully fetched writes a FETCH_REQUEST, the server answers, and the service
 * wraps the instance. Tests build content with Content's helpers and unique names, because every
 * test shares one store. The server is stopped after each test, so the test that runs without one
 * gets no answer. Scoped gets, change subscribers, serialization, auto-update and the dummy
 * listener are covered as well.
 */
package at.jku.designspace.sdk.clientservice;

import artifactapi.ArtifactIdentifier;
import artifactapi.IArtifact;
import artifactapi.jira.IJiraArtifact;
import at.jku.designspace.sdk.git.GitIssue;
import at.jku.designspace.sdk.git.IGitIssue;
import at.jku.designspace.sdk.jira.JiraArtifact;
import at.jku.designspace.sdk.polarion.PolarionArtifact;
import at.jku.isse.designspace.sdk.core.deltas.Delta;
import at.jku.isse.designspace.sdk.core.model.Element;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.User;
import at.jku.isse.designspace.sdk.core.model.Workspace;
import at.jku.isse.designspace.sdk.core.model.WorkspaceListener;
import fetchserver.FetchServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import static at.jku.designspace.sdk.Content.PUBLIC;
import static at.jku.designspace.sdk.Content.instance;
import static at.jku.designspace.sdk.Content.jiraIssue;
import static at.jku.designspace.sdk.Content.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstanceServiceTest {

    private FetchServer server;

    /**
     * Only tests that started a server set this field, so a test without one leaves it null and
     * nothing is stopped.
     */
    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private InstanceService<JiraArtifact> jiraService() {
        return new InstanceService<>(new User(unique("user")), Service.JIRA, JiraArtifact.class, IJiraArtifact.class);
    }

    /**
     * Request names follow "fetch_<id>_<service>", as the Polarion and timeout tests use. The
     * request is found by type name and instance name in the public workspace.
     */
    private static Optional<Instance> request(String fetchId) {
        return PUBLIC.instances().stream()
                .filter(i -> i.instanceType().name().equals("FETCH_REQUEST") && i.name().equals(fetchId)).findAny();
    }

    @Test
    void jiraIssueIsFetchedOnceThenReadFromTheWorkspace() {
        String key = unique("DEMO");
        jiraIssue(key);
        InstanceService<JiraArtifact> service = jiraService();
        // The issue was created with fullyFetched false, so the first get below must go through a
        // fetch request to this server.
        server = FetchServer.start(PUBLIC);

        // Besides checking the values, this get leaves the workspace in a state the second get can
        // read with the server stopped.
        JiraArtifact artifact = service.get(key).orElseThrow();
        assertEquals(key, artifact.getKey());
        assertEquals("Summary of " + key, artifact.getSummary());
        assertEquals("Open", artifact.getStatus().getName());

        server.stop();
        // A second request would go unanswered and time out empty.
        assertEquals(artifact, service.get(key).orElseThrow());
    }

    @Test
    void gitAndPolarionArtifactsAreFetched() {
        String gitId = unique("git");
        instance("git_issue", gitId, "id", gitId, "title", "Git title", "fullyFetched", false);
        String first = unique("WI");
        String second = unique("WI");
        instance("polarion_work_item", first, "serviceId", first, "title", "First", "fullyFetched", false);
        instance("polarion_work_item", second, "serviceId", second, "fullyFetched", false);
        User user = new User(unique("user"));
        InstanceService<GitIssue> git = new InstanceService<>(user, Service.GIT, GitIssue.class, IGitIssue.class);
        // The project name passed here goes into each fetch request's projectId property.
        // setProjectName changes it only for requests made afterwards, as the second request
        // shows.
        PolarionInstanceService polarion = new PolarionInstanceService(user, Service.POLARION, "proj-1");
        server = FetchServer.start(PUBLIC);

        assertEquals("Git title", git.get(gitId).orElseThrow().getTitle());
        assertEquals("First", polarion.get(first).orElseThrow().getTitle());
        // An answered request stays in the workspace, so its projectId can still be read after the
        // get returns.
        assertEquals("proj-1", request("fetch_" + first + "_Polarion").orElseThrow().property("projectId").get());
        polarion.setProjectName("proj-2");
        assertTrue(polarion.get(second).isPresent());
        assertEquals("proj-2", request("fetch_" + second + "_Polarion").orElseThrow().property("projectId").get());
    }

    @Test
    void unknownIdGivesEmptyAndLogsTheServersMessage() {
        InstanceService<JiraArtifact> service = jiraService();
        server = FetchServer.start(PUBLIC);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The server answers an unknown id with a NOT_FOUND_RESPONSE, and the service writes
            // its message to System.err. The stream is swapped only around the get and restored in
            // finally, so later output is unaffected.
            assertTrue(service.get("NOPE-404").isEmpty());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("no Jira artifact with id NOPE-404"), log.toString());

        // A not-found response for another artifact of the same service is not this request's.
        ResponseListener listener = new ResponseListener("fetch_A-1_Jira", Service.JIRA, "A-1");
        // The listener is registered by hand and waits for A-1 of Jira. A not-found response
        // naming B-2 must leave it without a response once the transaction concludes.
        PUBLIC.addListener(listener);
        instance("NOT_FOUND_RESPONSE", unique("response"), "service", "Jira", "message", "gone", "artifactIdentifier", "B-2");
        PUBLIC.concludeTransaction();
        PUBLIC.removeListener(listener);
        assertTrue(listener.getResponse().isEmpty());
    }

    @Test
    void withoutServerTheRequestTimesOutAndIsDeleted() {
        String key = unique("SILENT");
        jiraIssue(key);
        InstanceService<JiraArtifact> service = jiraService();

        // With no server, the get waits until it times out and returns empty. The second assertion
        // checks that the FETCH_REQUEST has also been removed from the workspace.
        assertTrue(service.get(key).isEmpty());
        assertTrue(request("fetch_" + key + "_Jira").isEmpty());
    }

    /**
     * A scope id keys a per-workflow cache of wrappers. The same scope returns the cached object
     * whether asked by ArtifactIdentifier or by key, an unknown scope gives a new wrapper, and
     * deleteDataScope drops the cache so the next get wraps afresh.
     */
    @Test
    void workflowScopesAnswerFromTheirOwnCache() {
        String key = unique("SCOPE");
        Instance issue = jiraIssue(key);
        User user = new User(unique("user"));
        InstanceService<JiraArtifact> service = new InstanceService<>(user, Service.JIRA, JiraArtifact.class, IJiraArtifact.class);
        server = FetchServer.start(PUBLIC);
        ArtifactIdentifier id = new ArtifactIdentifier(key, "IJiraArtifact");

        IArtifact scoped = service.get(id, "wf-1").orElseThrow();
        assertSame(scoped, service.get(id, "wf-1").orElseThrow());
        assertSame(scoped, service.get(key, "wf-1").orElseThrow());
        // A cached wrapper whose instance is no longer fully fetched is fetched again and returned.
        issue.property("fullyFetched").set(false);
        assertSame(scoped, service.get(key, "wf-1").orElseThrow());
        assertNotSame(scoped, service.get(key, "unknown").orElseThrow());
        service.deleteDataScope("wf-1");
        assertNotSame(scoped, service.get(key, "wf-1").orElseThrow());

        // A scope built directly wraps a given instance by its "key" property and caches that
        // wrapper. The service wraps the same instance into an equal artifact.
        InstanceScope<JiraArtifact> scope = new InstanceScope<>(user, "wf-direct", service, JiraArtifact.class);
        IArtifact wrapped = scope.get(issue, "key", JiraArtifact.class).orElseThrow();
        assertSame(wrapped, scope.get(issue, "key", JiraArtifact.class).orElseThrow());
        assertEquals(wrapped, service.get(issue, "key", JiraArtifact.class).orElseThrow());
    }

    @Test
    void subscribersHearOfChangesToScopedArtifacts() {
        String key = unique("NOTICE");
        Instance issue = jiraIssue(key);
        InstanceService<JiraArtifact> service = jiraService();
        server = FetchServer.start(PUBLIC);
        List<String> notices = new ArrayList<>();
        // The subscriber records "id@scopeId" for each artifact reported. Two property changes in
        // one transaction yield a single notice for the one scoped artifact.
        IDesignspaceChangeSubscriber subscriber = (Collection<IArtifact> artifacts, String scopeId) ->
                artifacts.forEach(a -> notices.add(a.getArtifactIdentifier().getId() + "@" + scopeId));
        service.addChangeSubscriber(subscriber);
        // Deleting a scope that was never created must not throw or disturb the subscriber.
        service.deleteDataScope("no-such-workflow");
        IArtifact artifact = service.get(new ArtifactIdentifier(key, "IJiraArtifact"), "wf-2").orElseThrow();

        issue.property("summary").set("changed");
        issue.property("description").set("changed too");
        PUBLIC.concludeTransaction();
        assertEquals(List.of(key + "@wf-2"), notices);

        // Once the subscriber is removed, a further concluded change adds nothing, so the list
        // stays at one entry.
        service.removeChangeSubscriber(subscriber);
        issue.property("summary").set("changed again");
        PUBLIC.concludeTransaction();
        assertEquals(1, notices.size());
        // The scope caches its wrappers weakly: the artifact must stay reachable until here.
        Reference.reachabilityFence(artifact);
    }

    @Test
    void deserializedArtifactGetsItsInstanceBackFromServiceAndScope() throws Exception {
        String key = unique("SER");
        jiraIssue(key);
        InstanceService<JiraArtifact> service = jiraService();
        server = FetchServer.start(PUBLIC);
        IArtifact artifact = service.get(new ArtifactIdentifier(key, "IJiraArtifact"), "wf-1").orElseThrow();

        // Serialization leaves the copy without its instance. injectArtifactService then finds the
        // instance again by identifier, through the service and the wf-1 scope.
        JiraArtifact copy = copyOf(artifact);
        assertEquals(null, copy.getInstance());

        service.injectArtifactService(copy, "wf-1");
        assertEquals(key, copy.getKey());
        // Only a scope caches nested wrappers, so the same status comes back only through the scope.
        assertSame(copy.getStatus(), copy.getStatus());

        // A Git issue is round-tripped the same way, although the Git service never used a scope
        // named wf-1.
        String gitId = unique("git");
        instance("git_issue", gitId, "id", gitId, "title", "Crash on start", "fullyFetched", false);
        InstanceService<GitIssue> git = new InstanceService<>(new User(unique("user")), Service.GIT, GitIssue.class, IGitIssue.class);
        GitIssue gitCopy = copyOf(git.get(gitId).orElseThrow());
        git.injectArtifactService(gitCopy, "wf-1");
        assertEquals("Crash on start", gitCopy.getTitle());
    }

    /**
     * Round-trips an object through Java serialization in memory, giving a separate copy of the
     * same class.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copyOf(Object artifact) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(artifact);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    void providesItsTypeAndStopsAndRestartsAutoUpdate() throws Exception {
        InstanceService<JiraArtifact> service = jiraService();
        assertTrue(service.provides("IJiraArtifact"));
        assertFalse(service.provides("IGitIssue"));

        Workspace workspace = service.getWorkspace();
        List<String> concluded = new ArrayList<>();
        WorkspaceListener listener = new WorkspaceListener() {
            @Override
            public void elementChanged(Element element, Delta delta) {
            }

            @Override
            public void workspaceUpdated(Workspace updated, List<Delta> deltas) {
                concluded.add(updated.name());
            }
        };
        workspace.addListener(listener);
        // While auto-update is stopped, a local change brings no workspaceUpdated in 11 seconds.
        // After startAutoUpdate, the pending change is concluded exactly once within the next 11
        // seconds, a span the test takes to exceed the update interval.
        service.stopAutoUpdate();
        workspace.createInstance(unique("local"), workspace.getInstanceType("jira_note"));
        Thread.sleep(11_000);
        assertTrue(concluded.isEmpty());
        service.startAutoUpdate();
        Thread.sleep(11_000);
        assertEquals(1, concluded.size());
        workspace.removeListener(listener);
    }

    /**
     * DummyListener prints each changed element's name after "Client: change received". Standard
     * output is captured only around creating and concluding the note, then restored together with
     * removing the listener.
     */
    @Test
    void dummyListenerPrintsTheChange() {
        Workspace workspace = PUBLIC;
        DummyListener listener = new DummyListener();
        workspace.addListener(listener);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            instance("jira_note", "printed-note");
            workspace.concludeTransaction();
        } finally {
            System.setOut(out);
            workspace.removeListener(listener);
        }
        assertTrue(printed.toString().contains("Client: change received printed-note"), printed.toString());
    }
}
