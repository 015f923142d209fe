/*
 * Exercises PolarionService against work items written straight into the shared public workspace.
 * It checks how each instance is turned into JSON, how each instance type picks its wrapper class,
 * and how workflow scopes cache wrappers. It also checks how a serialized artifact is bound again
 * to a service and a scope. The helpers give every instance a name from one counter, so instances
 * that different tests leave in the same workspace never clash.
 */
package at.jku.designspace.sdk.polarion.clientservice;

import artifactapi.ArtifactIdentifier;
import artifactapi.IArtifact;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionApproval;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionArtifact;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionAttachment;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionCategory;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionComment;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionProject;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionRevision;
import at.jku.designspace.sdk.polarion.polarionapi.implementations.PolarionWorkRecord;
import at.jku.isse.designspace.sdk.core.DesignSpace;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.User;
import at.jku.isse.designspace.sdk.core.model.Workspace;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PolarionServiceTest {

    /**
     * All tests write into this one shared workspace and nothing is removed afterwards, so every
     * name must be unique across the whole run.
     */
    private static final Workspace PUBLIC = DesignSpace.PUBLIC_WORKSPACE;
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Numbers come from a static AtomicInteger, so two calls never return the same suffix, even
     * across tests or threads.
     */
    private static String unique(String prefix) {
        return prefix + "-" + COUNTER.incrementAndGet();
    }

    /** An instance named and identified by a fresh id, with the given property name and value pairs. */
    private static Instance instance(String type, Object... properties) {
        // The same fresh string serves as the instance name and as its "id" property.
        String id = unique(type);
        Instance instance = PUBLIC.createInstance(id, PUBLIC.getInstanceType(type));
        instance.property("id").set(id);
        // The array is read as name and value pairs. An odd length makes properties[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            instance.property((String) properties[i]).set(properties[i + 1]);
        }
        return instance;
    }

    private static Instance workItem(Object... properties) {
        Instance item = instance("polarion_work_item", properties);
        item.property("serviceId").set(item.name());
        // Each work item gets its own project, named with a fresh "Drive" suffix.
        item.property("project").set(instance("polarion_project", "name", unique("Drive")));
        return item;
    }

    @Test
    @SuppressWarnings("unchecked")
    void serviceReadsWorkItemsOfItsWorkspace() {
        Instance linked = workItem();
        Instance item = workItem("title", "Requirement",
                "linkedRevisions", List.of(instance("polarion_revision", "message", "Initial import")),
                "linkedItems", List.of(linked),
                "approvals", List.of(instance("polarion_approval", "status", "approved")),
                "attachments", List.of(instance("polarion_attachment", "title", "Spec")),
                "categories", List.of(instance("polarion_category", "name", "Safety")),
                "comments", List.of(instance("polarion_comment", "text", "Agreed")),
                "workRecords", List.of(instance("polarion_workrecord", "type", "review")),
                "customFields", List.of(instance("polarion_custom", "key", "asil", "value", "B")));
        // No project, and list entries that do not resolve to an artifact.
        List<Object> unresolved = Arrays.asList((Object) null);
        // Each of the three list properties holds one null entry. Arrays.asList is used above
        // because List.of rejects null elements.
        Instance bare = workItem("linkedRevisions", unresolved, "linkedItems", unresolved, "comments", unresolved);
        // Clears the project that workItem set, so this item has none.
        bare.property("project").set(null);
        PolarionService service = new PolarionService(new User(unique("user")));

        PolarionArtifact artifact = (PolarionArtifact) service.get(item.name()).orElseThrow();
        Map<String, Object> json = artifact.asJSON();
        assertEquals("Requirement", json.get("title"));
        // The project name is unique for each run, so the test compares against the stored name
        // rather than a literal.
        assertEquals(((Instance) item.property("project").get()).property("name").get(), ((Map<String, Object>) json.get("project")).get("name"));
        assertEquals("Initial import", ((List<Map<String, Object>>) json.get("linkedRevisions")).get(0).get("message"));
        assertEquals(List.of(linked.name()), json.get("linkedWorkItems"));
        assertEquals("approved", ((List<Map<String, Object>>) json.get("approvals")).get(0).get("status"));
        assertEquals("Spec", ((List<Map<String, Object>>) json.get("attachments")).get(0).get("title"));
        assertEquals("Safety", ((List<Map<String, Object>>) json.get("categories")).get(0).get("name"));
        assertEquals("Agreed", ((List<Map<String, Object>>) json.get("comments")).get(0).get("text"));
        assertEquals("review", ((List<Map<String, Object>>) json.get("workRecords")).get(0).get("type"));
        assertEquals(Map.of("key", "asil", "value", "B"), artifact.getCustomFields()[0].asJSON());

        Map<String, Object> bareJson = ((PolarionArtifact) service.get(bare.name()).orElseThrow()).asJSON();
        // A work item without a project leaves the "project" key out of the JSON entirely instead
        // of mapping it to null.
        assertFalse(bareJson.containsKey("project"));
        // Null entries are dropped, so each of the three lists comes back empty rather than
        // holding a null.
        assertEquals(List.of(List.of(), List.of(), List.of()),
                List.of(bareJson.get("linkedRevisions"), bareJson.get("linkedWorkItems"), bareJson.get("comments")));

        // An unknown id gives an empty Optional rather than an exception.
        assertTrue(service.get("WI-unknown").isEmpty());
        // The service's id cache maps the work item's name, its Polarion-side id, to the
        // Designspace id of the instance.
        assertEquals(item.id(), service.getIdCache().getDesignspaceId(item.name()));
    }

    @Test
    void instancesAreWrappedByTheirType() {
        PolarionService service = new PolarionService(new User(unique("user")));
        // Both polarion_requirement and polarion_other are expected to fall back to
        // PolarionArtifact, because neither has a wrapper class of its own.
        Map<String, Class<?>> wrappers = Map.of(
                "polarion_project", PolarionProject.class, "polarion_revision", PolarionRevision.class,
                "polarion_attachment", PolarionAttachment.class, "polarion_category", PolarionCategory.class,
                "polarion_comment", PolarionComment.class, "polarion_workrecord", PolarionWorkRecord.class,
                "polarion_approval", PolarionApproval.class, "polarion_requirement", PolarionArtifact.class,
                "polarion_other", PolarionArtifact.class);
        wrappers.forEach((type, wrapper) -> {
            Instance instance = instance(type, "serviceId", "S", "name", "N");
            assertInstanceOf(wrapper, service.get(instance, "id").orElseThrow(), type);
        });
    }

    @Test
    void workflowScopesHaveTheirOwnWorkspaceAndCache() {
        Instance item = workItem();
        User user = new User(unique("user"));
        PolarionService service = new PolarionService(user);
        ArtifactIdentifier id = new ArtifactIdentifier(item.name(), "IPolarionArtifact");

        // Fetching with the workflow id "wf-1" leads to exactly one workspace for the user whose
        // name ends with "-scope-wf-1".
        IArtifact scoped = service.get(id, "wf-1").orElseThrow();
        assertEquals(1, DesignSpace.allWorkspaces(user).stream()
                .filter(w -> w.name().equals("at.jku.designspace.sdk.polarion-service-scope-wf-1")).count());
        // Within one scope, the same artifact gives back the same wrapper, whether it is looked up
        // by ArtifactIdentifier or by name.
        assertSame(scoped, service.get(id, "wf-1").orElseThrow());
        assertSame(scoped, service.get(item.name(), "wf-1").orElseThrow());
        // A different scope id gives a different wrapper for the same artifact.
        assertNotSame(scoped, service.get(item.name(), "unknown").orElseThrow());
        service.deleteDataScope("wf-1");
        // After deleteDataScope, the "wf-1" scope no longer returns the earlier wrapper.
        assertNotSame(scoped, service.get(item.name(), "wf-1").orElseThrow());

        // Builds a scope directly, giving it its own id and the service.
        PolarionScope scope = new PolarionScope(user, "wf-direct", service);
        Instance category = instance("polarion_category", "name", "Safety");
        IArtifact wrapped = scope.get(category, "id").orElseThrow();
        assertSame(wrapped, scope.get(category, "id").orElseThrow());
        // A second category instance gets a wrapper of its own, so the scope caches one wrapper
        // for each instance, not one for each type.
        assertNotSame(wrapped, scope.get(instance("polarion_category"), "id").orElseThrow());
    }

    @Test
    void deserializedArtifactIsBoundToServiceAndScope() throws Exception {
        Instance item = workItem();
        PolarionService service = new PolarionService(new User(unique("user")));
        IArtifact artifact = service.get(new ArtifactIdentifier(item.name(), "IPolarionArtifact"), "wf-1").orElseThrow();
        // provides answers by the artifact type name. Here "IPolarionArtifact" is provided and
        // "IJiraArtifact" is not.
        assertTrue(service.provides("IPolarionArtifact"));
        assertFalse(service.provides("IJiraArtifact"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(artifact);
        PolarionArtifact copy = (PolarionArtifact) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The Java-serialized copy carries no Instance, so getInstance returns null until the copy
        // is bound again.
        assertNull(copy.getInstance());

        // Binding the copy through scope "wf-1" restores the very same Instance object that the
        // test created.
        service.injectArtifactService(copy, "wf-1");
        assertSame(item, copy.getInstance());
        // Only the scope caches nested wrappers, so the same project comes back only through it.
        assertSame(copy.getProject(), copy.getProject());
    }
}
