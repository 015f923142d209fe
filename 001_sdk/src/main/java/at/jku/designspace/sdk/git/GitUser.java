/*
 * Wraps a design-space Instance as a Git user artifact, reading profile fields such as name, email
 * and the repository counts from named instance properties through AccessTools.
 * injectArtifactService only refreshes the wrapped instance by id. asJSON copies the string fields
 * into a flat map that GitPullRequest and GitRepository nest inside their own output.
 */
package at.jku.designspace.sdk.git;

import artifactapi.ArtifactIdentifier;
import artifactapi.ArtifactType;
import artifactapi.IArtifact;
import artifactapi.IArtifactService;
import artifactapi.ResourceLink;
import artifactapi.git.IUser;

import at.jku.designspace.sdk.clientservice.Artifact;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.clientservice.utility.AccessTools;
import at.jku.isse.designspace.sdk.core.model.Instance;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class GitUser extends Artifact<GitUser, IGitIssue> implements IUser {

    public GitUser(Instance instance, IInstanceService<IGitIssue> rs) {
        super(instance, rs);
    }

    @Override
    protected ArtifactIdentifier constructIdentifier() {
        // The id property feeds both the identifier and getUserId, so the two always agree for the
        // same instance.
        String id = AccessTools.accessString(instance, "id");
        return new ArtifactIdentifier(id, GitUser.class.getSimpleName());
    }

    @Override
    public ArtifactIdentifier getArtifactIdentifier() {
        return artifactIdentifier;
    }

    @Override
    public ResourceLink convertToResourceLink() {
        return null;
    }

    @Override
    public void injectArtifactService(IArtifactService iArtifactService) {
        assert (iArtifactService != null);
        // The service is held only in a local variable for this lookup, so instanceService is left
        // unchanged; an unknown id leaves the current instance in place.
        IInstanceService<IGitIssue> gitService = (IInstanceService<IGitIssue>) iArtifactService;
        Optional<Instance> userInstance = gitService.getInstance(artifactIdentifier.getId());
        if (userInstance.isPresent()) this.instance = userInstance.get();
    }

    @Override
    public IArtifact getParentArtifact() {
        return null;
    }

    @Override
    public void setRemovedAtOriginFlag() {
        // TODO add removed at origin property in schema
    }

    @Override
    public boolean isRemovedAtOrigin() {
        // TODO add removed at origin property in schema with false as default
        return false;
    }

    public String getUserId() {
        return AccessTools.accessString(instance, "id");
    }

    public String getName() {
        return AccessTools.accessString(instance, "name");
    }

    public String getEmail() {
        return AccessTools.accessString(instance, "email");
    }

    public String getLocation() {
        return AccessTools.accessString(instance, "location");
    }

    public String getBio() {
        return AccessTools.accessString(instance, "bio");
    }

    public String getCompany() {
        return AccessTools.accessString(instance, "company");
    }

    public String getHTMLUrl() {
        return AccessTools.accessString(instance, "html_url");
    }

    public String getURI() {
        throw new UnsupportedOperationException();
    }

    public String getType() {
        return AccessTools.accessString(instance, "type");
    }

    public int getPublicRepoCount() {
        return AccessTools.accessInteger(instance, "publicRepoCount");
    }

    public int getPrivateRepoCount() {
        return AccessTools.accessInteger(instance, "privateRepoCount");
    }

    @Override
    protected ArtifactType constructArtifactType() {
        // The artifact type uses the fully qualified class name, while the identifier uses the
        // simple name.
        return new ArtifactType(GitUser.class.getName());
    }

    @Override
    public Map<String, Object> asJSON() {
        // Only string fields go into the map, under their property names except id, which is
        // exported as userId; the two repository counts are left out.
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("name", getName());
        userMap.put("userId", getUserId());
        userMap.put("bio", getBio());
        userMap.put("email", getEmail());
        userMap.put("company", getCompany());
        userMap.put("location", getLocation());
        userMap.put("html_url", getHTMLUrl());
        userMap.put("type", getType());

        return userMap;
    }
}
