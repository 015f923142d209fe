// Stand-in for the artifact API: a Git tag.
package artifactapi.git;

public interface ITag {
}
