/*
 * Checks that a Polarion work item stored in the workspace comes back through
 * PolarionInstanceService with every nested part rendered by asJSON and reachable through the
 * typed getters. The test first builds the linked work item and a revision that points at it. It
 * then builds the work item itself, which references both of them and holds one entry in each list
 * property. Finally it reads the item by its service id and checks the JSON and the getters
 * against the values it stored.
 */
package at.jku.designspace.sdk.polarion;

import artifactapi.polarion.ICustom;
import at.jku.designspace.sdk.clientservice.PolarionInstanceService;
import at.jku.designspace.sdk.clientservice.Service;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.User;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static at.jku.designspace.sdk.Content.instance;
import static at.jku.designspace.sdk.Content.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PolarionArtifactTest {

    /**
     * Gives the part a fresh name from the prefix and copies that name into its "id" property, so
     * the part's id always equals its instance name.
     */
    private static Instance part(String type, String idPrefix, Object... properties) {
        Instance part = instance(type, unique(idPrefix), properties);
        part.property("id").set(part.name());
        return part;
    }

    @Test
    @SuppressWarnings("unchecked")
    void workItemAsJSONCustomFieldsAndPlannedDates() {
        String linkedId = unique("WI");
        // The linked item's serviceId equals its name, and that string is what the JSON of the
        // main item reports under linkedWorkItems.
        Instance linked = instance("polarion_work_item", linkedId, "serviceId", linkedId, "fullyFetched", true);
        Instance revision = part("polarion_revision", "rev", "message", "Initial import", "linkedWorkItems", List.of(linked));
        String id = unique("WI");
        // The planned dates are stored as the strings "1000" and "2000", and the getters return
        // them as the longs 1000 and 2000. The property "linkedItems" shows up in the JSON under
        // the key "linkedWorkItems".
        instance("polarion_work_item", id, "serviceId", id, "title", "Requirement", "fullyFetched", true,
                "plannedStart", "1000", "plannedEnd", "2000", "location", "default:/tracker",
                "project", instance("polarion_project", unique("proj"), "name", "Drive"),
                "author", part("polarion_user", "author", "name", "Ann"),
                "assignee", List.of(part("polarion_user", "assignee", "name", "Ben")),
                "linkedRevisions", List.of(revision), "linkedItems", List.of(linked),
                "approvals", List.of(part("polarion_approval", "appr", "status", "approved")),
                "attachments", List.of(part("polarion_attachment", "att", "title", "Spec")),
                "categories", List.of(part("polarion_category", "cat", "name", "Safety")),
                "comments", List.of(part("polarion_comment", "com", "text", "Agreed")),
                "workRecords", List.of(part("polarion_workrecord", "rec", "type", "review", "timeSpent", "1h")),
                "customFields", List.of(instance("polarion_custom", unique("cf"), "key", "asil", "value", "B")));
        // The project name passed here matches the name of the work item's project, "Drive".
        PolarionInstanceService service = new PolarionInstanceService(new User(unique("user")), Service.POLARION, "Drive");
        PolarionArtifact artifact = service.get(id).orElseThrow();

        // Single parts such as project and author come back as nested maps, and list properties
        // come back as lists of maps. Linked work items are the exception and appear only as their
        // ids.
        Map<String, Object> json = artifact.asJSON();
        assertEquals("Drive", ((Map<String, Object>) json.get("project")).get("name"));
        assertEquals("Ann", ((Map<String, Object>) json.get("author")).get("name"));
        assertEquals("Ben", ((List<Map<String, Object>>) json.get("assignee")).get(0).get("name"));
        assertEquals("Initial import", ((List<Map<String, Object>>) json.get("linkedRevisions")).get(0).get("message"));
        assertEquals(List.of(linkedId), json.get("linkedWorkItems"));
        assertEquals("approved", ((List<Map<String, Object>>) json.get("approvals")).get(0).get("status"));
        assertEquals("Spec", ((List<Map<String, Object>>) json.get("attachments")).get(0).get("title"));
        assertEquals("Safety", ((List<Map<String, Object>>) json.get("categories")).get(0).get("name"));
        assertEquals("Agreed", ((List<Map<String, Object>>) json.get("comments")).get(0).get("text"));
        Map<String, Object> record = ((List<Map<String, Object>>) json.get("workRecords")).get(0);
        // Puts both fields of the work record in one list, so a single assertion checks the type
        // and the time spent together.
        assertEquals(List.of("review", "1h"), List.of(record.get("type"), record.get("timeSpent")));
        // The id in the work record's JSON must equal the id that its wrapper reports.
        assertEquals(((PolarionWorkRecord) artifact.getWorkRecords()[0]).getId(), record.get("id"));

        ICustom custom = artifact.getCustomFields()[0];
        // The custom field's JSON holds exactly two entries, key and value, with no id or type
        // added.
        assertEquals(Map.of("key", "asil", "value", "B"), custom.asJSON());
        assertEquals(List.of(1000L, 2000L), List.of(artifact.getPlannedStart(), artifact.getPlannedEnd()));
        // Follows a reference chain from the work item to its revision and on to the linked work
        // item, which resolves back to the id created at the start.
        assertEquals(linkedId, ((PolarionRevision) artifact.getLinkedRevisions()[0]).linkedWorkItems()[0].getId());
        assertEquals("Ben", artifact.getAssignee()[0].asJSON().get("name"));
    }
}
