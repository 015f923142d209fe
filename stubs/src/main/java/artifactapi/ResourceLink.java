// Stand-in for the artifact API's resource link: six strings that describe a link to an artifact.
package artifactapi;

public class ResourceLink {

    private final String context;
    private final String href;
    private final String rel;
    private final String as;
    private final String linkType;
    private final String title;

    public ResourceLink(String context, String href, String rel, String as, String linkType, String title) {
        this.context = context;
        this.href = href;
        this.rel = rel;
        this.as = as;
        this.linkType = linkType;
        this.title = title;
    }

    public String getHref() {
        return href;
    }
}
