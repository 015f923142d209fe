/*
 * Holds a link's direction, description and name exactly as given, with no lookups, and renders
 * them as a three-entry map.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.jira.subtypes.IJiraIssueLinkType;

import java.util.HashMap;
import java.util.Map;

public class JiraIssueLinkType implements IJiraIssueLinkType {

    private Direction direction;
    private String description;
    private String name;

    public JiraIssueLinkType(Direction direction, String description, String name) {
        this.direction = direction;
        this.description = description;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Direction getDirection() {
        return direction;
    }

    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        // The direction is stored as the enum value itself, not its name string. Any of the three
        // values may be null.
        properties.put("direction", this.getDirection());
        properties.put("description", this.getDescription());
        properties.put("name", this.getName());
        return properties;
    }
}
