/*
 * Lists the supported external tools, each with a display name used in workspace names and request
 * properties.
 */
package at.jku.designspace.sdk.clientservice;

public enum Service {

    JIRA("Jira"),
    JAMA("Jama"),
    POLARION("Polarion"),
    GIT("Git");

    public String name;

    Service(String name) {
        this.name = name;
    }

}
