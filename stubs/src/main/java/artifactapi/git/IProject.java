// Stand-in for the artifact API: a Git project.
package artifactapi.git;

import artifactapi.IArtifact;

public interface IProject extends IArtifact {
}
