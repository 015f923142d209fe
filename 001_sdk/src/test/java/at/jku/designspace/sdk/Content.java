package at.jku.designspace.sdk;

import at.jku.isse.designspace.sdk.core.DesignSpace;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.Workspace;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds test content in the public workspace, as the server's connectors would.
 */
public final class Content {

    public static final Workspace PUBLIC = DesignSpace.PUBLIC_WORKSPACE();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private Content() {
    }

    /** A name no other test uses, as every test shares the one in-memory store. */
    public static String unique(String prefix) {
        return prefix + "_" + COUNTER.incrementAndGet();
    }

    /** An instance of the named type with the given property name and value pairs. */
    public static Instance instance(String type, String name, Object... properties) {
        Instance instance = PUBLIC.createInstance(name, PUBLIC.getInstanceType(type));
        for (int i = 0; i < properties.length; i += 2) {
            instance.property((String) properties[i]).set(properties[i + 1]);
        }
        return instance;
    }

    /** A Jira issue with its status, not yet fully fetched. */
    public static Instance jiraIssue(String key) {
        Instance status = instance("jira_status", unique("status"), "id", unique("st"), "name", "Open");
        return instance("jira_issue", key, "key", key, "summary", "Summary of " + key, "status", status,
                "fullyFetched", false);
    }
}
