/*
 * Represents one link from an issue to another issue, holding only the other issue's key and
 * resolving it through the instance service on demand. The direction, description and name passed
 * in are stored in a JiraIssueLinkType built by the constructor, and asJSON nests that type's map.
 */
package at.jku.designspace.sdk.jira;

import artifactapi.IArtifactService;
import artifactapi.jira.IJiraArtifact;
import artifactapi.jira.subtypes.IJiraIssueLink;
import artifactapi.jira.subtypes.IJiraIssueLinkType;

import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class JiraIssueLink implements IJiraIssueLink {

    private IJiraIssueLinkType.Direction direction;
    private IJiraIssueLinkType issueLinkType;
    private IInstanceService<IJiraArtifact> instanceService;
    private String targetIssueKey;

    public JiraIssueLink(String targetIssueKey, IInstanceService<IJiraArtifact> instanceService,
                         IJiraIssueLinkType.Direction direction, String description, String name) {
        this.targetIssueKey = targetIssueKey;
        this.issueLinkType = new JiraIssueLinkType(direction, description, name);
        this.direction = direction;
        this.instanceService = instanceService;
    }

    public String getTargetIssueKey() {
        return this.targetIssueKey;
    }

    public URI getTargetIssueUri() {
        return null;
    }

    public IJiraIssueLinkType getIssueLinkType() {
        return issueLinkType;
    }

    /**
     * Queries the service on every call, so the result reflects the service's current contents
     * rather than anything stored in the link.
     */
    public Optional<IJiraArtifact> getTargetIssue() {
        return this.instanceService.get(targetIssueKey);
    }

    public void injectArtifactService(IArtifactService iArtifactService) {

    }

    /**
     * The "linkType" entry is the nested map produced by JiraIssueLinkType.asJSON.
     */
    public Map<String, Object> asJSON() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("targetUri", this.getTargetIssueUri());
        properties.put("targetKey", this.getTargetIssueKey());
        properties.put("linkType", ((JiraIssueLinkType)this.getIssueLinkType()).asJSON());
        return properties;
    }
}
