/*
 * Checks AccessTools' defaults for absent, null and unparsable properties. It also checks that
 * nested artifacts are wrapped through a scope's cache, so one instance yields one wrapper.
 */
package at.jku.designspace.sdk.clientservice.utility;

import at.jku.designspace.sdk.clientservice.InstanceScope;
import at.jku.designspace.sdk.clientservice.InstanceService;
import at.jku.designspace.sdk.clientservice.Service;
import at.jku.designspace.sdk.git.GitIssue;
import at.jku.designspace.sdk.git.GitProject;
import at.jku.designspace.sdk.git.GitUser;
import at.jku.designspace.sdk.git.IGitIssue;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.User;
import org.junit.jupiter.api.Test;

import java.util.List;

import static at.jku.designspace.sdk.Content.instance;
import static at.jku.designspace.sdk.Content.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccessToolsTest {

    @Test
    void absentNullAndUnparsableValues() {
        // The note holds strings that parse neither as numbers nor as dates, a null title, and one
        // valid integer string.
        Instance instance = instance("git_note", unique("note"), "count", "12a", "when", "soon", "title", null,
                "size", "42");

        assertNull(AccessTools.accessString(null, "title"));
        assertNull(AccessTools.accessString(instance, "title"));
        assertNull(AccessTools.accessString(instance, "missing"));
        // Each accessor has its own default. An unparsable integer gives -1 but a missing one 0,
        // an unparsable date -1, a missing boolean false, and missing or null objects null.
        // Artifact, list and map lookups with a null scope answer null or empty for a missing
        // property.
        assertEquals(-1, AccessTools.accessInteger(instance, "count"));
        assertEquals(0, AccessTools.accessInteger(instance, "missing"));
        assertEquals(42, AccessTools.accessInteger(instance, "size"));
        assertEquals(-1, AccessTools.accessDateString(instance, "when"));
        assertFalse(AccessTools.accessBoolean(instance, "missing"));
        assertNull(AccessTools.accessObject(instance, "missing"));
        assertNull(AccessTools.accessObject(instance, "title"));
        assertNull(AccessTools.accessArtifact(instance, null, "missing", GitUser.class));
        assertTrue(AccessTools.accessListOfArtifacts(instance, null, "missing", GitUser.class).isEmpty());
        assertTrue(AccessTools.accessUserDefinedMap(instance, null, "missing", GitIssue.class, GitProject.class).isEmpty());
    }

    @Test
    void artifactsAreResolvedThroughTheCache() {
        String userId = unique("user");
        Instance user = instance("git_user", userId, "id", userId);
        String otherId = unique("user");
        Instance other = instance("git_user", otherId, "id", otherId);
        Instance owner = instance("git_note", unique("note"), "author", user, "reviewers", List.of(user, other));
        User person = new User(unique("person"));
        InstanceService<GitIssue> service = new InstanceService<>(person, Service.GIT, GitIssue.class, IGitIssue.class);
        // The scope gets a unique workflow id, so its cache starts empty even though the store is
        // shared.
        InstanceScope<GitIssue> scope = new InstanceScope<>(person, unique("wf"), service, GitIssue.class);

        // Resolving the author caches its wrapper under the user's id. The reviewers list then
        // reuses that wrapper for the same instance and adds a new one for the other user.
        GitUser author = AccessTools.accessArtifact(owner, scope, "author", GitUser.class);
        assertSame(author, scope.searchInCache(userId).orElseThrow());
        List<GitUser> reviewers = AccessTools.accessListOfArtifacts(owner, scope, "reviewers", GitUser.class);
        assertSame(author, reviewers.get(0));
        assertSame(reviewers.get(1), scope.searchInCache(otherId).orElseThrow());
    }
}
