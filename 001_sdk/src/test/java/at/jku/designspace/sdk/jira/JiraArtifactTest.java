/*
 * Builds fully fetched Jira issues with a type, status and status category in the shared workspace
 * and checks the JiraArtifact wrapper. It covers the asJSON map, link and subtask resolution, date
 * parsing, and how scopes and the service hand out nested wrappers. The issue helper sets
 * fullyFetched true, so gets succeed with no fetch server. Extra name and value pairs override the
 * defaults.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraIssueLink;
import artifactapi.jira.subtypes.IJiraIssueLinkType;
import artifactapi.jira.subtypes.IJiraSubtask;
import at.jku.designspace.sdk.clientservice.InstanceScope;
import at.jku.designspace.sdk.clientservice.InstanceService;
import at.jku.designspace.sdk.clientservice.Service;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.User;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static at.jku.designspace.sdk.Content.instance;
import static at.jku.designspace.sdk.Content.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class JiraArtifactTest {

    /**
     * The default type, status and category get unique ids, so only the second test's shared ids
     * can coincide.
     */
    private static Instance issue(String key, Object... more) {
        Instance issue = instance("jira_issue", key, "key", key, "summary", "Summary of " + key, "fullyFetched", true,
                "issuetype", instance("jira_issuetype", unique("type"), "id", unique("issuetype"), "name", "Task"),
                "status", instance("jira_status", unique("status"), "id", unique("status"), "name", "Open",
                        "statusCategory", instance("jira_category", unique("cat"), "id", unique("cat"), "key", "new", "name", "To Do")));
        // The extra pairs are applied after creation, so they can replace status or issuetype or
        // set a property to null, as the unlinked issue does with self.
        for (int i = 0; i < more.length; i += 2) {
            issue.property((String) more[i]).set(more[i + 1]);
        }
        return issue;
    }

    @Test
    @SuppressWarnings("unchecked")
    void asJSONCarriesEveryNestedPartAndLinksResolveThroughTheService() {
        String key = unique("JSON");
        Instance target = issue(unique("TARGET"));
        Instance source = issue(unique("SOURCE"));
        Instance subtask = issue(unique("SUB"));
        // Outgoing links name a target and a source role, and incoming links a source and a
        // destination role. Both end up in the one issuelinks list, outgoing first.
        issue(key,
                "assignee", instance("jira_user", unique("bob"), "id", unique("bob"), "name", "bob"),
                "reporter", instance("jira_user", unique("amy"), "id", unique("amy"), "name", "amy"),
                "priority", instance("jira_priority", unique("prio"), "id", unique("prio"), "name", "High"),
                "project", instance("jira_project", unique("proj"), "id", unique("proj"), "key", "DEMO"),
                "linksOutgoing", List.of(instance("jira_link", unique("out"), "target", target, "sourceRole", "blocks")),
                "linksIncoming", List.of(instance("jira_link", unique("in"), "source", source, "destinationRole", "is blocked by")),
                "fixVersions", List.of(instance("jira_version", unique("v"), "id", unique("v"), "name", "1.0")),
                "subtasks", List.of(subtask),
                "self", "https://jira.example/browse/" + key,
                "created", "2026-12-01T10:15:30.000+0100", "dueDate", "2026-12-24");
        InstanceService<JiraArtifact> service = new InstanceService<>(new User(unique("user")), Service.JIRA, JiraArtifact.class, IJiraArtifact.class);
        JiraArtifact artifact = service.get(key).orElseThrow();

        Map<String, Object> json = artifact.asJSON();
        assertEquals("bob", ((Map<String, Object>) json.get("assignee")).get("name"));
        assertEquals("amy", ((Map<String, Object>) json.get("reporter")).get("name"));
        assertEquals("Task", ((Map<String, Object>) json.get("issueType")).get("name"));
        assertEquals("High", ((Map<String, Object>) json.get("priority")).get("name"));
        assertEquals("To Do", ((Map<String, Object>) ((Map<String, Object>) json.get("status")).get("statusCategory")).get("name"));
        assertEquals("DEMO", ((Map<String, Object>) json.get("project")).get("key"));
        List<Map<String, Object>> links = (List<Map<String, Object>>) json.get("issuelinks");
        // Each link's targetKey is the other issue's key, whichever way the link points, and the
        // incoming link is typed INBOUND.
        assertEquals(List.of(target.name(), source.name()), List.of(links.get(0).get("targetKey"), links.get(1).get("targetKey")));
        assertEquals(IJiraIssueLinkType.Direction.INBOUND, ((Map<String, Object>) links.get(1).get("linkType")).get("direction"));
        assertEquals("1.0", ((List<Map<String, Object>>) json.get("fixVersions")).get(0).get("name"));
        assertEquals(subtask.name(), ((List<Map<String, Object>>) json.get("subtasks")).get(0).get("key"));
        assertEquals("https://jira.example/browse/" + key, artifact.convertToResourceLink().getHref());

        // Resolving a link or a subtask wraps the referenced issue, which yields its key.
        IJiraIssueLink link = artifact.getIssueLinks().iterator().next();
        assertEquals(target.name(), ((JiraArtifact) ((JiraIssueLink) link).getTargetIssue().orElseThrow()).getKey());
        IJiraSubtask sub = artifact.getSubtasks().iterator().next();
        assertEquals(subtask.name(), ((JiraArtifact) sub.getSubtask().orElseThrow()).getKey());

        // The created string, with its +0100 offset, parses to the UTC instant one hour earlier.
        // The date-only dueDate is read as midnight in the system time zone.
        assertEquals(Date.from(Instant.parse("2026-12-01T09:15:30Z")), artifact.getCreationDate());
        assertEquals(Date.from(LocalDate.of(2026, 12, 24).atStartOfDay(ZoneId.systemDefault()).toInstant()), artifact.getDueDate());
    }

    @Test
    @SuppressWarnings("unchecked")
    void scopeReusesNestedWrappersAndWrappersOfOneKeyAreEqual() {
        String key = unique("SCOPED");
        issue(key);
        String unlinked = unique("NOLINK");
        // Setting self to null leaves the issue otherwise complete, which shows what
        // convertToResourceLink falls back to.
        issue(unlinked, "self", null);
        // Ids of different kinds often coincide: here every part has id "1".
        Instance status = instance("jira_status", unique("status"), "id", "1", "name", "Done",
                "statusCategory", instance("jira_category", unique("cat"), "id", "1", "key", "done", "name", "Done"));
        Instance type = instance("jira_issuetype", unique("type"), "id", "1", "name", "Bug");
        Instance sub = issue(unique("SUB"), "status", status, "issuetype", type);
        // The JSON must still show each part's own name or key, and the subtask's own status, so
        // nested wrappers are told apart by more than their id.
        String clash = unique("CLASH");
        issue(clash, "status", status, "issuetype", type, "subtasks", List.of(sub),
                "priority", instance("jira_priority", unique("prio"), "id", "1", "name", "Highest"),
                "project", instance("jira_project", unique("proj"), "id", "1", "key", "ONE"));
        User user = new User(unique("user"));
        InstanceService<JiraArtifact> service = new InstanceService<>(user, Service.JIRA, JiraArtifact.class, IJiraArtifact.class);
        InstanceScope<JiraArtifact> scope = new InstanceScope<>(user, unique("wf"), service, JiraArtifact.class);

        // Through a scope, the status and its category are cached, so each getter returns the same
        // wrapper on every call.
        JiraArtifact scoped = scope.get(key).orElseThrow();
        assertSame(scoped.getStatus(), scoped.getStatus());
        assertSame(scoped.getStatus().getStatusCategory(), scoped.getStatus().getStatusCategory());

        // Two service gets give distinct wrappers, yet these are equal and have equal hash codes,
        // as wrappers of one key are.
        JiraArtifact first = service.get(key).orElseThrow();
        JiraArtifact second = service.get(key).orElseThrow();
        assertNotSame(first, second);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        // An issue whose self is null gives a resource link with an empty href, not null.
        assertEquals("", service.get(unlinked).orElseThrow().convertToResourceLink().getHref());
        Map<String, Object> json = scope.get(clash).orElseThrow().asJSON();
        assertEquals(List.of("Bug", "Highest", "Done", "ONE"), List.of(((Map<?, ?>) json.get("issueType")).get("name"),
                ((Map<?, ?>) json.get("priority")).get("name"), ((Map<?, ?>) json.get("status")).get("name"),
                ((Map<?, ?>) json.get("project")).get("key")));
        assertEquals("Done", ((Map<?, ?>) ((List<Map<?, ?>>) json.get("subtasks")).get(0).get("status")).get("name"));
    }
}
