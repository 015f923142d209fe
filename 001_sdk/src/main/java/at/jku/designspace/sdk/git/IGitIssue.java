/*
 * Extends the generic issue and artifact contracts with access to the issue's repository object
 * and its linked issues.
 */
package at.jku.designspace.sdk.git;

import artifactapi.IArtifact;
import artifactapi.git.IIssue;
import artifactapi.git.IRepository;

import java.util.List;

public interface IGitIssue extends IIssue, IArtifact {

    IRepository getRepositoryObject();

    /**
     *
     * @return All linked issues
     */
     List<IGitIssue> getLinkedArtifacts();

}
